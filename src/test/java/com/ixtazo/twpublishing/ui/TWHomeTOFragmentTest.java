/*
 * Follows the HTML home through a round trip with the reader. With the home style setting at "1",
 * the main activity first downloads and opens the newest edition. Going back must show a WebView
 * that has loaded an index.html present on disk. The test then plays the page's side of the
 * JavaScript bridge by passing messages to the chrome client's onJsAlert, and checks the back and
 * forward buttons and the script URLs the home loads in reply.
 */
package com.ixtazo.twpublishing.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.TestSupport;
import com.ixtazo.twpublishing.ui.to.SideMenuMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class TWHomeTOFragmentTest {

    /**
     * The home's WebView, once it has loaded an index.html, which must exist.
     */
    private static WebView loadedHome(SideMenuMainActivity activity) throws InterruptedException {
        WebView webView = activity.findViewById(R.id.webview);
        // String.valueOf turns a still-null URL into text, so the wait keeps polling before
        // anything has loaded instead of throwing.
        TestSupport.waitFor(() -> String.valueOf(shadowOf(webView).getLastLoadedUrl()).endsWith("/index.html"));
        // The loaded URL is a file URL; removing the scheme leaves the local path, which must name
        // an existing file.
        assertTrue(new File(shadowOf(webView).getLastLoadedUrl().substring("file://".length())).exists());
        return webView;
    }

    @Test
    public void htmlHomeLoadsTheNewestEditionAgainAfterTheReaderAndAnswersPagePosition() throws Exception {
        TestSupport.startServer();
        TestSupport.setSetting("getHomeStyle", "1");
        SideMenuMainActivity activity = Robolectric.buildActivity(SideMenuMainActivity.class).setup().get();
        // Not downloaded at the start: the download dialog gets it, and then the reader opens
        TestSupport.waitFor(() -> activity.getCurrentlyOpenedPublicationType() != null);
        // goBack leaves the reader and returns to the home fragment.
        activity.goBack();
        WebView webView = loadedHome(activity);
        View home = activity.getSupportFragmentManager().findFragmentById(R.id.home_container).getView();
        View back = home.findViewById(R.id.buttonToBack);
        View forward = home.findViewById(R.id.buttonToForward);
        // The newest edition's tablet-optimised pages arrive
        TestSupport.waitFor(() -> forward.getVisibility() == View.VISIBLE);
        // At the first page the back button is INVISIBLE, which hides it but keeps its space in
        // the layout.
        assertEquals(View.INVISIBLE, back.getVisibility());

        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        // A getResources alert makes the home answer by loading a script URL; the JsResult
        // callback does nothing, because the reply is read from the last loaded URL.
        chrome.onJsAlert(webView, "", "getResources", new JsResult(r -> { }));
        String resources = shadowOf(webView).getLastLoadedUrl();
        assertTrue(resources, resources.contains("publicationpage-10325.json") && !resources.contains("advertisement"));

        // The last of the four pages sent (the ad is not)
        chrome.onJsAlert(webView, "", "{\"pagePosition\":3}", new JsResult(r -> { }));
        assertEquals(View.VISIBLE, back.getVisibility());
        assertEquals(View.INVISIBLE, forward.getVisibility());
        back.performClick();
        // Back from position 3 asks the page to scroll to position 2.
        assertEquals("javascript:twp.util.anim.scrollToPage(2);", shadowOf(webView).getLastLoadedUrl());

        // Opening the reader a second time and returning checks that the home still reloads its
        // index.html after another visit to the reader.
        activity.onNextGenClicked();
        TestSupport.waitFor(() -> activity.getCurrentlyOpenedPublicationType() != null);
        activity.goBack();
        loadedHome(activity);
    }
}
