/*
 * Drives TWDownloadHelper against the local server, recording the singleton's listener events in
 * arrival order. retrieve loads the content-package list and clears its event, and prepare runs a
 * TWDownloadInitializerHelper for one package. The tests then check a full download, a refused
 * preparation, and an API address with no server behind it.
 */
package com.ixtazo.twpublishing.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.helper.PublicationHelper;
import com.ixtazo.twpublishing.helper.TWDownloadFileManager;
import com.ixtazo.twpublishing.ui.to.TWOnDownloadContentPackagePublicationListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TWDownloadHelperTest {

    /**
     * The Robolectric application, cast so the tests can read isDownloading.
     */
    private TWApplication app;
    /**
     * Mixed event log: lists, fixed strings, publications and exceptions, in the order they
     * arrive. Several assertions compare its exact contents.
     */
    private final List<Object> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        app = (TWApplication) RuntimeEnvironment.getApplication();
        // The helper is a singleton per application, and each test registers its own listener here
        // before any call.
        TWDownloadHelper.getInstance(app).setOnDownloadContentPackagePublicationListener(new TWOnDownloadContentPackagePublicationListener() {
            @Override
            public void onRetrieveContentPackages(List<ContentPackage> contentPackageList) {
                events.add(contentPackageList);
            }

            @Override
            public void onContentPackageDownloaded() {
                events.add("downloaded");
            }

            @Override
            public void onError(String errorMessage) {
                events.add(errorMessage);
            }

            @Override
            public void onDownloadContentPackagePublication(ContentPackagePublication publication) {
                events.add(publication);
            }
        });
    }

    /**
     * Waits for the first event of the list request, then clears the log so later assertions see
     * only the events that follow.
     */
    private void retrieve() throws InterruptedException {
        TWDownloadHelper.getInstance(app).retrieveContentPackages();
        TestSupport.waitFor(() -> !events.isEmpty());
        events.clear();
    }

    /**
     * Returns a one-element array whose element is null when preparation succeeded, or holds the
     * exception otherwise. Arrays are used because the anonymous listener can only capture
     * effectively final locals.
     */
    private TWApiException[] prepare(int contentPackageId) throws InterruptedException {
        final TWApiException[] result = new TWApiException[1];
        final boolean[] done = new boolean[1];
        TWDownloadInitializerHelper initializer = new TWDownloadInitializerHelper(app, contentPackageId);
        initializer.setOnDownloadInitializerListener(new TWDownloadInitializerHelper.onDownloadInitializerHelperListener() {
            @Override
            public void onInitializerDidSucceed() {
                done[0] = true;
            }

            @Override
            public void onApiException(TWApiException exception) {
                result[0] = exception;
                done[0] = true;
            }
        });
        initializer.prepareDownload();
        // done is set on either path, so the wait ends on success and on failure alike.
        TestSupport.waitFor(() -> done[0]);
        return result;
    }

    @Test
    public void downloadStoresTheFilesAndMarksThePublicationDownloaded() throws Exception {
        retrieve();
        // Package 103 must prepare without an exception before its publication can be downloaded.
        assertNull(prepare(103)[0]);
        ContentPackagePublication publication = PublicationHelper.publicationForPublicationId(1031, app);
        final List<Float> progress = new ArrayList<>();
        TWDownloadHelper.getInstance(app).startDownloadPublication(publication, new TWDownloadHelper.onDownloadHelperListener<Object>(this) {
            @Override
            public void onDownloadProgress(float value, int downloadedFiles, String message) {
                progress.add(value);
            }

            @Override
            public void onDownloadFailed(TWApiException exception) {
                events.add(exception);
            }

            @Override
            public void onPdfDownloadComplete() {
                events.add("pdf");
            }

            @Override
            public void onDownloadCompleted() {
                events.add("completed");
            }
        });
        // isDownloading is already true when startDownloadPublication returns, before the looper
        // has run any of the download.
        assertTrue(app.isDownloading());
        // Waits for the content-package listener's "downloaded" event, which arrives after the
        // per-publication callbacks.
        TestSupport.waitFor(() -> events.contains("downloaded"));

        // The last progress value reported must be exactly 100.
        assertEquals(100f, progress.get(progress.size() - 1), 0);
        // The exact order is pdf, then completed, then downloaded. Any failure or extra event in
        // between breaks the equality.
        assertEquals(List.of("pdf", "completed", "downloaded"), events);
        assertFalse(app.isDownloading());
        assertTrue(PublicationHelper.publicationForPublicationId(1031, app).getDownloaded());
        assertTrue(ContentPackageHelper.contentPackageForContentPackageId(103, app).getContentPackageDownloaded());
        // The download must have written page-1.png into the publication's folder.
        assertTrue(new File(TWDownloadFileManager.getPublicationFolder(publication, app), "page-1.png").exists());

        // A new list from the server keeps what was downloaded.
        retrieve();
        assertTrue(PublicationHelper.publicationForPublicationId(1031, app).getDownloaded());
    }

    @Test
    public void refusedPreparationReachesOnApiException() throws Exception {
        retrieve();
        // Package 101 is expected to be refused, with the server's message carried through to
        // onApiException.
        TWApiException exception = prepare(101)[0];
        assertEquals("download refused", exception.getMessage());
        // A refused preparation must leave the application not downloading.
        assertFalse(app.isDownloading());
    }

    @Test
    public void serverThatDoesNotAnswerEndsInAnError() throws Exception {
        // Repoints the API at localhost port 1, where the test expects no server to answer.
        TestSupport.setSetting("getApiUrl", "http://localhost:1/");
        TWDownloadHelper.getInstance(app).retrieveContentPackages();
        TestSupport.waitFor(() -> !events.isEmpty());
        // The first event must be the localized failure string rather than a package list.
        assertEquals(app.getString(com.ixtazo.twpublishing.R.string.content_packages_failed), events.get(0));
    }
}
