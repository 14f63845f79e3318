/*
 * Builds the main activity and lets the main looper and background work run for a fixed wall-clock
 * time. It then draws the window's decor view into a bitmap and writes that bitmap as a PNG. This
 * happens once for the home screen and once more after the drawer is opened.
 */
package com.ixtazo.twpublishing;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.ixtazo.twpublishing.ui.to.SideMenuMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;
import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric against the server its settings name (see the README) and
 * writes screenshots of the home screen and the side menu to target/. Not part of the tests:
 * run it with -Dtest=Launcher.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void launch() throws Exception {
        SideMenuMainActivity activity = Robolectric.buildActivity(SideMenuMainActivity.class).setup().get();
        // Five seconds of real time give the server responses a chance to arrive and be posted to
        // the main looper before the first capture.
        idle(5000);
        screenshot(activity, "target/screenshot-home.png");
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        idle(2000);
        screenshot(activity, "target/screenshot-menu.png");
    }

    /**
     * Alternates 50 ms of looper time with 50 ms of real sleep, so background threads can run and
     * post their results. For example, idle(5000) makes about 100 rounds.
     */
    private static void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    private static void screenshot(SideMenuMainActivity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. Bitmap.createBitmap throws if either
        // side is zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(path))) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + new File(path).getAbsolutePath());
    }
}
