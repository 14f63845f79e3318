/*
 * Opens the hybrid reader in the main activity on a large landscape screen set by the class's
 * Config qualifiers, and checks the replica (PDF) and tablet-optimised HTML readers. Publications
 * are fetched through download(), which asks TWDownloadInitializerHelper for the right to download
 * and, on success, starts TWDownloadHelper. It then waits until the publication is marked
 * downloaded and the application no longer reports a running download. open() then calls
 * openReader, and waitForReader waits for the reader fragment to be resumed on the wanted
 * publication; the same wait follows each switch between publications.
 */
package com.ixtazo.twpublishing.ui.hybrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWDownloadHelper;
import com.ixtazo.twpublishing.api.TWDownloadInitializerHelper;
import com.ixtazo.twpublishing.api.TWNonExpiredShelfPublicationsManager;
import com.ixtazo.twpublishing.api.TestSupport;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.helper.PublicationHelper;
import com.ixtazo.twpublishing.ui.TWImageViewerActivity;
import com.ixtazo.twpublishing.ui.TWWebviewActivity;
import com.ixtazo.twpublishing.ui.to.SideMenuMainActivity;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class TWHybridReaderFragmentTest {

    /**
     * Kept so a test can change the configuration and recreate the activity, which the HTML test
     * does at its end.
     */
    private ActivityController<SideMenuMainActivity> controller;
    private SideMenuMainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        controller = Robolectric.buildActivity(SideMenuMainActivity.class).setup();
        activity = controller.get();
        // Publication 1011 is waited for before any test starts, so the publications the tests
        // look up by id are already stored.
        TestSupport.waitFor(() -> PublicationHelper.publicationForPublicationId(1011, activity) != null);
    }

    private TWHybridReaderFragment reader() {
        return (TWHybridReaderFragment) activity.getSupportFragmentManager().findFragmentByTag("reader");
    }

    /**
     * Downloads the publication as the download dialog does: the right to download, then the
     * files.
     */
    private void download(long publicationId) throws Exception {
        ContentPackagePublication publication = PublicationHelper.publicationForPublicationId(publicationId, activity);
        // The initializer takes the content package id as an int, so the long from the publication
        // is narrowed.
        TWDownloadInitializerHelper initializer = new TWDownloadInitializerHelper(activity, (int) publication.getContentPackageID());
        initializer.setOnDownloadInitializerListener(new TWDownloadInitializerHelper.onDownloadInitializerHelperListener() {
            @Override
            public void onInitializerDidSucceed() {
                // The file download starts only once the right to download has been granted; its
                // listener methods are empty because the wait below polls the stored state
                // instead.
                TWDownloadHelper.getInstance(activity).startDownloadPublication(publication, new TWDownloadHelper.onDownloadHelperListener<Object>(null) {
                    public void onDownloadProgress(float progress, int files, String message) { }
                    public void onDownloadFailed(TWApiException exception) { }
                    public void onDownloadCompleted() { }
                });
            }

            @Override
            public void onApiException(TWApiException exception) {
            }
        });
        // prepareDownload returns before the outcome is known; the failure callback does nothing,
        // so a refused download shows only as the wait below never being met.
        initializer.prepareDownload();
        // Waiting on the application flag as well ensures the next download in the same test does
        // not start while this one is still marked as running, which the app refuses.
        TestSupport.waitFor(() -> PublicationHelper.publicationForPublicationId(publicationId, activity).getDownloaded()
                && !((TWApplication) activity.getApplication()).isDownloading());
    }

    private TWHybridReaderFragment open(long publicationId, TWDownloadHelper.DownloadMode mode) throws Exception {
        download(publicationId);
        activity.openReader(PublicationHelper.publicationForPublicationId(publicationId, activity), mode, 0);
        return waitForReader(publicationId);
    }

    private TWHybridReaderFragment waitForReader(long publicationId) throws Exception {
        // Checking the publication id lets this wait also follow a switch to another publication,
        // since every reader is found under the same tag.
        TestSupport.waitFor(() -> reader() != null && reader().isResumed() && reader().getPublication().getPublicationID() == publicationId);
        return reader();
    }

    private static JsResult result() {
        // The JsResult callback does nothing; the tests read the reader's replies from the web
        // view's last loaded URL.
        return new JsResult(r -> { });
    }

    private static TextView category(View header, String name) {
        LinearLayout categories = header.findViewById(R.id.catLayout);
        for (int i = 0; i < categories.getChildCount(); i++) {
            TextView view = (TextView) categories.getChildAt(i);
            // contentEquals compares the name with the CharSequence from getText directly; if no
            // tab matches, the test fails with the missing name.
            if (name.contentEquals(view.getText())) {
                return view;
            }
        }
        throw new AssertionError("no category " + name);
    }

    @Test
    public void replicaReaderShowsCategoriesAndMovesPages() throws Exception {
        // Supplements as header sections after the categories
        TestSupport.setSetting("getSupplementsStyle", "3");
        // The supplement 1033 is downloaded beforehand, so its header section can switch to it at
        // the end of this test.
        download(1033);
        TWHybridReaderFragment reader = open(1031, TWDownloadHelper.DownloadMode.DownloadModePDF);
        View header = reader.getView().findViewById(R.id.readerHeaderContainer);
        ViewPager pager = reader.getView().findViewById(R.id.readerPager);
        // Five pages in the pager, the first shown as a bitmap 600 pixels wide.
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(600, ((BitmapDrawable) ((ImageView) pager.getChildAt(0)).getDrawable()).getBitmap().getWidth());
        // The pages fill what the header leaves
        assertTrue(pager.getHeight() > header.getHeight());
        // At page 0 the first category, Nieuws, is selected; Sport starts at index 2, and index 4
        // belongs to Cultuur.
        assertTrue(category(header, "Nieuws").isSelected());

        category(header, "Sport").performClick();
        assertEquals(2, pager.getCurrentItem());
        pager.setCurrentItem(4);
        assertTrue(category(header, "Cultuur").isSelected());
        assertFalse(category(header, "Sport").isSelected());

        // Spreads: two pages a view, and the mode is kept
        header.findViewById(R.id.btnSwitchPageMode).performClick();
        // The page mode is stored as 1 in preferences, after which each page view takes half the
        // pager width.
        assertEquals(1, TWPreferencesHelper.getReplicaPageMode(activity));
        TestSupport.waitFor(() -> pager.getChildAt(0).getWidth() == pager.getWidth() / 2);

        // A supplement section in the header opens that supplement's reader instead of moving the
        // pages.
        category(header, "Sportbijlage").performClick();
        waitForReader(1033);
    }

    @Test
    public void htmlReaderAnswersTheBridge() throws Exception {
        open(1032, TWDownloadHelper.DownloadMode.DownloadModeTabletOptimized);
        WebView webView = reader().getView().findViewById(R.id.htmlWebview);
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();

        // getResources makes the reader answer with a gotResources script carrying the page JSON
        // and the ad's image and link; slashes inside it are JSON-escaped as backslash-slash.
        chrome.onJsAlert(webView, "", "getResources", result());
        String resources = shadowOf(webView).getLastLoadedUrl();
        assertTrue(resources, resources.startsWith("javascript:twp.util.android.gotResources("));
        assertTrue(resources, resources.contains("publicationpage-10321.json") && resources.contains("ads\\/10324\\/image.jpg")
                && resources.contains("aanbieding?ad=10324"));

        // The page reads its own edition's files only
        String folder = "file://" + ContentPackageHelper.unzipFilePathForContentPackageID(103, activity, false);
        // A file inside the edition's unzip folder gets null, so the web view loads it as usual,
        // while a path that climbs out of the folder with ".." gets a response from the client
        // instead.
        assertNull(shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, folder + "/publicationpage-10321.json"));
        assertNotNull(shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, folder + "/../../../shared_prefs/a.xml"));

        // jumpTo carries a page id: the reader finds page 10323 at index 2 and scrolls the page
        // there.
        chrome.onJsAlert(webView, "", "{\"jumpTo\":10323}", result());
        assertEquals("javascript:twp.util.anim.scrollToPage(2);", shadowOf(webView).getLastLoadedUrl());
        // pagePosition reports the page now shown, and index 2 must select the Sport tab.
        chrome.onJsAlert(webView, "", "{\"pagePosition\":2}", result());
        assertTrue(category(reader().getView(), "Sport").isSelected());

        // openUrl starts a web view activity; building that activity from the started intent shows
        // that it loads the same URL.
        chrome.onJsAlert(webView, "", "{\"openUrl\":\"https://www.example.com/a\"}", result());
        Intent page = shadowOf(activity).getNextStartedActivity();
        WebView pageView = Robolectric.buildActivity(TWWebviewActivity.class, page).setup().get().findViewById(R.id.webviewPage);
        assertEquals("https://www.example.com/a", shadowOf(pageView).getLastLoadedUrl());

        // An array of content items opens the image viewer, which shows the item's image 400
        // pixels wide and its text with the markup removed.
        chrome.onJsAlert(webView, "", "[{\"ContentItemId\":103211,\"ContentType\":\"image\",\"Text\":\"<b>Foto</b> 1\"}]", result());
        Intent images = shadowOf(activity).getNextStartedActivity();
        TWImageViewerActivity viewer = Robolectric.buildActivity(TWImageViewerActivity.class, images).setup().get();
        assertEquals(400, ((BitmapDrawable) ((ImageView) viewer.findViewById(R.id.imageViewerImage)).getDrawable()).getBitmap().getWidth());
        assertEquals("Foto 1", ((TextView) viewer.findViewById(R.id.imageViewerText)).getText().toString());

        // Rotated: the same reader, and no page-mode switch in portrait
        View pageMode = reader().getView().findViewById(R.id.btnSwitchPageMode);
        assertEquals(View.VISIBLE, pageMode.getVisibility());
        // configurationChange delivers the change to the running activity without recreating it,
        // which is why the web view found afterwards is the same object.
        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        assertEquals(View.GONE, reader().getView().findViewById(R.id.btnSwitchPageMode).getVisibility());
        assertEquals(webView, reader().getView().findViewById(R.id.htmlWebview));
        // Recreated, as after a process restore: the fragments are made again
        controller.recreate();
    }

    @Test
    public void supplementsButtonOpensTheSupplementAndBack() throws Exception {
        // Waits until the non-expired shelf publications have been loaded before opening the
        // reader, because the supplement badge is read right after opening.
        TestSupport.waitFor(() -> TWNonExpiredShelfPublicationsManager.getInstance(activity).getNonExpiredShelfPublications().size() > 0);
        TWHybridReaderFragment reader = open(1031, TWDownloadHelper.DownloadMode.DownloadModePDF);
        // Unread: the Sportbijlage and the multi-day Kerstgids; the optional Woonmagazine does not count
        assertEquals("2", ((TextView) reader.getView().findViewById(R.id.btnSupplementBadge)).getText().toString());

        // Not downloaded yet: it downloads with its progress in the header, then opens
        TextView progress = reader.getView().findViewById(R.id.txtHeaderProgress);
        View progressLayout = reader.getView().findViewById(R.id.layoutHeaderProgress);
        // The progress views were captured from the 1031 reader before the tap; after the switch
        // they must show 100% and the progress layout must be GONE.
        reader.getView().findViewById(R.id.btnSupplement).performClick();
        Button button = waitForReader(1033).getView().findViewById(R.id.btnSupplement);
        assertEquals("100%", progress.getText().toString());
        assertEquals(View.GONE, progressLayout.getVisibility());
        // Opening the supplement marks it read and broadcasts the badge-update action.
        assertTrue(PublicationHelper.publicationForPublicationId(1033, activity).getRead());
        assertTrue(shadowOf(activity).getBroadcastIntents().stream().anyMatch(i -> "udpate_supplements_button_badge".equals(i.getAction())));
        // Inside the supplement the same button leads back and is labelled Main edition.
        assertEquals("Main edition", button.getText().toString());

        button.performClick();
        TextView badge = waitForReader(1031).getView().findViewById(R.id.btnSupplementBadge);
        // Back in 1031, the badge drops from 2 to 1, because 1033 is now read.
        assertEquals("1", badge.getText().toString());
    }

    /**
     * The method's Config sets a small portrait screen in place of the class's, so the category
     * tabs cannot all fit.
     */
    @Test
    @Config(qualifiers = "w200dp-h400dp")
    public void categoriesThatDoNotFitGoToTheSpinner() throws Exception {
        // The supplements as sections too: they go to the spinner with the categories
        TestSupport.setSetting("getSupplementsStyle", "3");
        TWHybridReaderFragment reader = open(1031, TWDownloadHelper.DownloadMode.DownloadModePDF);
        Spinner spinner = reader.getView().findViewById(R.id.spinnerMore);
        // All or none: none of the tabs is shown when one does not fit
        assertEquals(0, ((LinearLayout) reader.getView().findViewById(R.id.catLayout)).getChildCount());
        // The spinner then holds six entries: the categories together with the supplement
        // sections.
        assertEquals(6, spinner.getAdapter().getCount());

        // After a touch down on the spinner, selecting entry 2 must move the pager to index 4.
        spinner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        spinner.setSelection(2);
        TestSupport.waitFor(() -> ((ViewPager) reader.getView().findViewById(R.id.readerPager)).getCurrentItem() == 4);
    }
}
