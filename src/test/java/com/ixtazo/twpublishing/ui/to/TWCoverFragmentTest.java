package com.ixtazo.twpublishing.ui.to;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.TWDownloadHelper;
import com.ixtazo.twpublishing.api.TestSupport;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.helper.PublicationHelper;
import com.ixtazo.twpublishing.helper.TWDownloadFileManager;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class TWCoverFragmentTest {

    private SideMenuMainActivity activity;
    private TWCoverFragment cover;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        activity = Robolectric.buildActivity(SideMenuMainActivity.class).setup().get();
        cover = (TWCoverFragment) activity.getSupportFragmentManager().findFragmentById(R.id.home_container);
        TestSupport.waitFor(() -> cover.mContentPackageId == 103);
    }

    @Test
    public void coverButtonDownloadsTheNewestEditionThenReadsIt() throws Exception {
        TextView header = activity.findViewById(R.id.txtCoverBarText);
        assertEquals("Het Dagblad Weekend 19 december 2026", header.getText().toString());
        Button button = activity.findViewById(R.id.coverDownloadButton);
        assertEquals(activity.getString(R.string.download), button.getText().toString());

        button.performClick();
        TestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("reader") != null);

        ContentPackagePublication replica = PublicationHelper.publicationForPublicationId(1031, activity);
        assertTrue(replica.getDownloaded());
        assertTrue(new File(TWDownloadFileManager.getPublicationFolder(replica, activity), "page-1.png").exists());
        activity.goBack();
        TestSupport.waitFor(() -> activity.findViewById(R.id.coverDownloadButton) != null);
        Button again = activity.findViewById(R.id.coverDownloadButton);
        assertEquals(activity.getString(R.string.read), again.getText().toString());
    }

    @Test
    public void refusedDownloadOpensThePaywall() throws Exception {
        cover.setContentPackageId(102);
        Button button = activity.findViewById(R.id.coverDownloadButton);
        button.performClick();
        TestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("paywall") != null);
        assertEquals(View.VISIBLE, button.getVisibility());
    }

    @Test
    @Config(qualifiers = "large")
    public void preferenceSwitchIsStoredAndChosenRegionReachesTheHeader() throws Exception {
        activity.findViewById(R.id.btnPref).performClick();
        assertEquals(TWDownloadHelper.DownloadMode.DownloadModeTabletOptimized, TWPreferencesHelper.getPreferredReaderVersion(activity));

        TextView header = activity.findViewById(R.id.txtCoverBarText);
        header.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, 2, 2);
        TestSupport.waitFor(() -> header.getText().toString().startsWith("Gent - "));
        assertEquals("Gent", TWPreferencesHelper.getRegioName(activity));
    }
}
