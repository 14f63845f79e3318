/*
 * Drives the edition dialog through the main activity. Each test clicks a content package on the
 * activity, waits until the fragment tagged "edition" has a view, acts on its buttons, then waits
 * for the next fragment tag ("reader" or "paywall") to appear. setUp starts TestSupport's server
 * before building the activity and waits until content package 104 is stored, so every test begins
 * after the packages have arrived. The tests check a publication's downloaded flag, the opened
 * publication type, the application's downloading flag and the latest toast.
 */
package com.ixtazo.twpublishing.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.android.billingclient.api.BillingClient;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.api.TWDownloadHelper;
import com.ixtazo.twpublishing.api.TestSupport;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.helper.PublicationHelper;
import com.ixtazo.twpublishing.ui.to.SideMenuMainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TWDownloadEditionDialogFragmentTest {

    /**
     * Rebuilt in setUp for every test, because JUnit makes a new instance per test, so no dialog
     * or fragment carries over between tests.
     */
    private SideMenuMainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        activity = Robolectric.buildActivity(SideMenuMainActivity.class).setup().get();
        // The click handlers look packages up by id and would get null before the list is stored,
        // so every test waits for package 104 first.
        TestSupport.waitFor(() -> ContentPackageHelper.contentPackageForContentPackageId(104, activity) != null);
    }

    /**
     * Looks the dialog up by tag on each call instead of caching it, so it returns null once the
     * dialog has been removed; the last assertion of the first test relies on that.
     */
    private TWDownloadEditionDialogFragment dialog() {
        return (TWDownloadEditionDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("edition");
    }

    @Test
    public void chosenEditionIsDownloadedWithProgressAndOpensTheReader() throws Exception {
        activity.onContentPackageClicked(ContentPackageHelper.contentPackageForContentPackageId(103, activity));
        // The dialog is shown asynchronously, so both the fragment and its view must exist before
        // findViewById can be called on it.
        TestSupport.waitFor(() -> dialog() != null && dialog().getView() != null);
        ProgressBar progress = dialog().getView().findViewById(R.id.progress_download);
        Button download = dialog().getView().findViewById(R.id.button_download);
        assertEquals(activity.getString(R.string.download), download.getText().toString());

        download.performClick();
        // The progress bar is polled on the instance captured before the click, so the same view
        // must stay in the dialog while the download runs.
        TestSupport.waitFor(() -> progress.getVisibility() == View.VISIBLE);
        TestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("reader") != null);

        // Publication 1031 must be stored as downloaded, and the reader must have opened it in PDF
        // mode.
        assertTrue(PublicationHelper.publicationForPublicationId(1031, activity).getDownloaded());
        assertEquals(TWDownloadHelper.DownloadMode.DownloadModePDF, activity.getCurrentlyOpenedPublicationType());
        // Accepts both outcomes: the fragment is gone from the manager, or it can still be found
        // but is no longer added.
        assertTrue(dialog() == null || !dialog().isAdded());
    }

    @Test
    public void refusedDownloadOpensThePaywall() throws Exception {
        // Package 101 is the edition the server refuses, so the Download tap must lead to the
        // fragment tagged paywall instead of the reader.
        activity.onContentPackageClicked(ContentPackageHelper.contentPackageForContentPackageId(101, activity));
        TestSupport.waitFor(() -> dialog() != null && dialog().getView() != null);
        dialog().getView().findViewById(R.id.button_download).performClick();
        TestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("paywall") != null);
    }

    @Test
    public void secondDownloadIsRefusedWhileOneRuns() throws Exception {
        // A Download tap for an edition the server would refuse: that must not clear the running download's flag
        activity.onContentPackageClicked(ContentPackageHelper.contentPackageForContentPackageId(101, activity));
        TestSupport.waitFor(() -> dialog() != null && dialog().getView() != null);
        TWApplication application = (TWApplication) activity.getApplication();
        // Setting the flag by hand makes it look as if a download is already running, so the tap
        // must be rejected locally with the downloading_only1 toast.
        application.setDownloading(true);
        dialog().getView().findViewById(R.id.button_download).performClick();
        TestSupport.waitFor(() -> activity.getString(R.string.downloading_only1).equals(ShadowToast.getTextOfLatestToast()));
        // The refused tap must leave the flag true, and the Download button must stay visible.
        assertTrue(application.isDownloading());
        assertEquals(View.VISIBLE, dialog().getView().findViewById(R.id.button_download).getVisibility());
    }

    @Test
    public void specialEditionShowsItsPriceInsteadOfTheDownloadButton() throws Exception {
        activity.onSpecialContentPackageClicked(ContentPackageHelper.contentPackageForContentPackageId(104, activity));
        TestSupport.waitFor(() -> dialog() != null && dialog().getView() != null);
        Button special = dialog().getView().findViewById(R.id.button_special);
        // For a special edition the special button shows the price from billing, and the Download
        // button is GONE rather than merely invisible.
        assertEquals("3.50\u20ac", special.getText().toString());
        assertEquals(View.GONE, dialog().getView().findViewById(R.id.button_download).getVisibility());
    }

    @Test
    public void boughtSpecialEditionIsDownloadedAndOpened() throws Exception {
        // Registers a purchase of special_104 before the price click; the second argument gets a
        // System.nanoTime suffix so it is never a value from an earlier test.
        BillingClient.setPurchaseForTesting("special_104", "dialog-" + System.nanoTime());
        // With the purchase already in place the price click goes straight on: the test waits only
        // for the reader, then checks that publication 1041 was downloaded.
        activity.onSpecialContentPackagePriceClicked(ContentPackageHelper.contentPackageForContentPackageId(104, activity));
        TestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("reader") != null);
        assertTrue(PublicationHelper.publicationForPublicationId(1041, activity).getDownloaded());
    }
}
