/*
 * Keeps the local database in step with the server's editions, their publications and pages,
 * fetches missing cover thumbnails, and downloads and unpacks a publication's zip. Each fetch and
 * download is queued on the single EXECUTOR thread, does its network and DAO work there, and posts
 * its outcome through mMainHandler: list results go to mPublicationListener, download progress and
 * results go to the listeners in mListeners. The local state of a stored row is copied onto the
 * server's fresh copy before that copy replaces it. startDownloadPublication sets the
 * application's downloading flags, and downloadEnded clears them from postCompleted or postFailed.
 */
package com.ixtazo.twpublishing.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.dao.DaoSession;
import com.ixtazo.twpublishing.dao.PublicationPage;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.helper.PublicationHelper;
import com.ixtazo.twpublishing.helper.TWDownloadFileManager;
import com.ixtazo.twpublishing.service.CoverDownloadService;
import com.ixtazo.twpublishing.ui.to.TWOnDownloadContentPackagePublicationListener;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Gets the editions, their publications and covers from the server, and downloads publications.
 * Work runs on a worker thread; listeners hear of it on the main thread.
 */
public class TWDownloadHelper {

    private static final String TAG = "TWDownloadHelper";
    /**
     * One worker, so work queued here runs after the editions asked for earlier are stored.
     */
    static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * The instance getInstance hands out. It is replaced when getInstance is called with a
     * different application context; the old one keeps its listeners but is no longer returned.
     */
    private static TWDownloadHelper sInstance;

    public enum DownloadMode {
        DownloadModePDF,
        DownloadModeTabletOptimized
    }

    /**
     * Hears of one publication download; the owner is the object the listener works for.
     */
    public static abstract class onDownloadHelperListener<T> {
        protected final T mOwner;

        public onDownloadHelperListener(T owner) {
            mOwner = owner;
        }

        /**
         * @param progress        percentage done, up to 100
         * @param downloadedFiles the progress bar's maximum
         * @param message         the text to show, or null
         */
        public abstract void onDownloadProgress(float progress, int downloadedFiles, String message);

        public abstract void onDownloadFailed(TWApiException exception);

        /**
         * Default no-op. postCompleted calls it when PublicationHelper does not count the
         * publication as a newspaper, before the 100% progress and onDownloadCompleted.
         */
        public void onToDownloadComplete() {
        }

        /**
         * Default no-op; the newspaper counterpart of onToDownloadComplete, called at the same
         * point.
         */
        public void onPdfDownloadComplete() {
        }

        public abstract void onDownloadCompleted();
    }

    private final Context mContext;
    /**
     * Every listener call in this class is posted here, so listeners run on the main thread even
     * though the work runs on EXECUTOR.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Listeners of running downloads. Callbacks check membership when they run, so removing a
     * listener silences it without stopping its download; the copy-on-write list lets the caller's
     * thread add while the main thread reads and removes.
     */
    private final List<onDownloadHelperListener> mListeners = new CopyOnWriteArrayList<>();
    /**
     * Read when each posted result runs, so the listener set at delivery time gets the result, not
     * the one set at call time; while it is null, results are dropped.
     */
    private TWOnDownloadContentPackagePublicationListener mPublicationListener;

    public static synchronized TWDownloadHelper getInstance(Context context) {
        // Compares the application context by identity: a call with another one gets a fresh
        // helper with an empty listener list.
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new TWDownloadHelper(context);
        }
        return sInstance;
    }

    public TWDownloadHelper(Context context) {
        mContext = context.getApplicationContext();
    }

    public void setOnDownloadContentPackagePublicationListener(TWOnDownloadContentPackagePublicationListener listener) {
        mPublicationListener = listener;
    }

    public void removeOnDownloadHelperListenerByValue(onDownloadHelperListener listener) {
        mListeners.remove(listener);
    }

    private DaoSession daoSession() {
        // The application context must be a TWApplication, or this cast throws ClassCastException;
        // the downloading flags rely on the same cast.
        return ((TWApplication) mContext).daoSession;
    }

    private String apiUrl() {
        return TWApiClient.getApiUrl(mContext);
    }

    /**
     * Stores the server's editions with their publications, pages and covers, then hands the list
     * (newest first) to the listener, or an error message when the server does not answer.
     */
    public void retrieveContentPackages() {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // getWithRetry returns the body as text; a body that is not a JSON array
                    // throws JSONException and ends in onError.
                    JSONArray array = new JSONArray(RecurrentAndroidQuery.getWithRetry(apiUrl()
                            + "ContentPackage/ContentPackageService.svc/json/GetContentPackages"));
                    final List<ContentPackage> contentPackages = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        ContentPackage cp = ContentPackage.fromJson(array.getJSONObject(i));
                        // The server copy has no local downloaded flag or download token; copying
                        // them from the stored row keeps insertOrReplace from marking a downloaded
                        // edition as not downloaded.
                        ContentPackage stored = daoSession().getContentPackageDao().load(cp.getContentPackageID());
                        if (stored != null) {
                            cp.setContentPackageDownloaded(stored.getContentPackageDownloaded());
                            cp.setDownloadToken(stored.getDownloadToken());
                        }
                        daoSession().getContentPackageDao().insertOrReplace(cp);
                        // One more request per edition. If it throws, the loop stops, the editions
                        // stored so far stay in the database, and the listener gets onError
                        // instead of a partial list.
                        storePublications(cp.getContentPackageID());
                        // downloadCover catches its own IOException, so a missing cover does not
                        // fail the list.
                        downloadCover(cp);
                        contentPackages.add(cp);
                    }
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mPublicationListener != null) {
                                mPublicationListener.onRetrieveContentPackages(contentPackages);
                            }
                        }
                    });
                } catch (IOException | JSONException e) {
                    // A network failure after retries and unparseable JSON are caught together and
                    // give the same localized error text.
                    Log.w(TAG, "Could not get the content packages: " + e.getMessage());
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mPublicationListener != null) {
                                mPublicationListener.onError(mContext.getString(R.string.content_packages_failed));
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Stores the edition's publications and pages, then hands its first publication (or null when
     * that failed) to the listener.
     */
    public void downloadOnlyPublicationList(final int contentPackageId) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // Stays null both when the server lists no publications and when the request
                // fails, so the listener gets null in either case.
                ContentPackagePublication first = null;
                try {
                    List<ContentPackagePublication> publications = storePublications(contentPackageId);
                    first = publications.isEmpty() ? null : publications.get(0);
                } catch (IOException | JSONException e) {
                    Log.w(TAG, "Could not get the publications of " + contentPackageId + ": " + e.getMessage());
                }
                final ContentPackagePublication publication = first;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mPublicationListener != null) {
                            mPublicationListener.onDownloadContentPackagePublication(publication);
                        }
                    }
                });
            }
        });
    }

    /**
     * Stores the server's publications and pages of the edition, keeping what was downloaded and
     * read; returns them in the server's order.
     */
    private List<ContentPackagePublication> storePublications(long contentPackageId) throws IOException, JSONException {
        JSONArray array = new JSONArray(RecurrentAndroidQuery.getWithRetry(apiUrl()
                + "ContentPackage/ContentPackageService.svc/json/GetPublications/" + contentPackageId));
        List<ContentPackagePublication> publications = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            ContentPackagePublication publication = ContentPackagePublication.fromJson(json);
            // Same merge as for editions: the downloaded and read flags exist only locally and
            // survive the replace.
            ContentPackagePublication stored = daoSession().getContentPackagePublicationDao().load(publication.getPublicationID());
            if (stored != null) {
                publication.setDownloaded(stored.getDownloaded());
                publication.setRead(stored.getRead());
            }
            daoSession().getContentPackagePublicationDao().insertOrReplace(publication);
            // getJSONArray throws JSONException when an entry has no Pages array; the publications
            // stored before it remain, and the caller gets the exception.
            JSONArray pages = json.getJSONArray("Pages");
            for (int j = 0; j < pages.length(); j++) {
                daoSession().getPublicationPageDao().insertOrReplace(PublicationPage.fromJson(pages.getJSONObject(j)));
            }
            publications.add(publication);
        }
        return publications;
    }

    private void downloadCover(ContentPackage cp) {
        // The cover file's existence is the cache check: once an edition's thumbnail has been
        // saved, it is not fetched again.
        File cover = TWDownloadFileManager.getContentPackageCoverThumbPathWithID(cp.getContentPackageID(), mContext);
        if (cover.exists()) {
            return;
        }
        String url = CoverDownloadService.getCoverDownloadUrl(mContext, (int) cp.getContentPackageID(), (int) cp.getThumbnailPublicationPageID(), true);
        try {
            download(url, cover, null);
        } catch (IOException e) {
            Log.w(TAG, "Could not get the cover of " + cp + ": " + e.getMessage());
        }
    }

    /**
     * Downloads the publication with the prepared download id and token, unzips it into its
     * folder and marks it (and its edition) downloaded. The listener hears of the progress, up to
     * 100, and of the end; only one download runs at a time in the app.
     */
    public void startDownloadPublication(final ContentPackagePublication publication, final onDownloadHelperListener listener) {
        final TWApplication application = (TWApplication) mContext;
        // Set on the caller's thread before queuing, so the app reports a download while the task
        // still waits behind earlier tasks.
        application.setDownloading(true);
        application.setContentPackageIdDownloading((int) publication.getContentPackageID());
        // Registered before queuing, so progress posted from the worker finds the listener in
        // mListeners.
        mListeners.add(listener);
        // The download id and token are read now, on the caller's thread, and fixed into the URL.
        final String url = apiUrl() + "Download/DownloadService.svc/Publication/" + publication.getPublicationID()
                + "?downloadId=" + TWPreferencesHelper.getDownloadID(mContext)
                + "&token=" + TWPreferencesHelper.getDownloadToken(mContext);
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // Named after the publication id in the cache directory; the finally block deletes
                // it after success or failure.
                File zip = new File(mContext.getCacheDir(), "publication-" + publication.getPublicationID() + ".zip");
                try {
                    download(url, zip, listener);
                    File folder = TWDownloadFileManager.getPublicationFolder(publication, mContext);
                    // A failed unzip throws IOException (ZipException included) and ends in
                    // postFailed; files already written stay in the folder.
                    unzip(zip, folder);
                    publication.setDownloaded(true);
                    daoSession().getContentPackagePublicationDao().insertOrReplace(publication);
                    ContentPackage cp = ContentPackageHelper.contentPackageForContentPackageId(publication.getContentPackageID(), mContext);
                    if (cp != null) {
                        cp.setContentPackageDownloaded(true);
                        // The token is read again here, on the worker, and stored with the
                        // edition.
                        cp.setDownloadToken(TWPreferencesHelper.getDownloadToken(mContext));
                        daoSession().getContentPackageDao().insertOrReplace(cp);
                    }
                    // Posted after both rows are stored, so a listener that queries the database
                    // sees the downloaded flags.
                    postCompleted(publication, listener);
                } catch (IOException e) {
                    Log.w(TAG, "Download of " + publication + " failed: " + e.getMessage());
                    postFailed(listener, new TWApiException(null, mContext.getString(R.string.download_failed)));
                } finally {
                    zip.delete();
                }
            }
        });
    }

    /**
     * Runs on the main thread from postCompleted and postFailed, resetting the flags that
     * startDownloadPublication set.
     */
    private void downloadEnded() {
        TWApplication application = (TWApplication) mContext;
        application.setDownloading(false);
        application.setContentPackageIdDownloading(0);
    }

    /**
     * Each call is made only while the listener is still registered, since an earlier one may
     * remove it.
     */
    private void postCompleted(final ContentPackagePublication publication, final onDownloadHelperListener listener) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                downloadEnded();
                // Calls come in this order: the type-specific completion, then progress 100, then
                // onDownloadCompleted; each step checks membership again.
                if (mListeners.contains(listener)) {
                    if (PublicationHelper.isNewsPaper(publication, mContext)) {
                        listener.onPdfDownloadComplete();
                    } else {
                        listener.onToDownloadComplete();
                    }
                }
                if (mListeners.contains(listener)) {
                    // Progress reaches 100 only here, since download caps its percentages at 99.
                    listener.onDownloadProgress(100, 100, "100%");
                }
                if (mListeners.contains(listener)) {
                    listener.onDownloadCompleted();
                }
                mListeners.remove(listener);
                // Told even when the download listener was removed earlier.
                if (mPublicationListener != null) {
                    mPublicationListener.onContentPackageDownloaded();
                }
            }
        });
    }

    private void postFailed(final onDownloadHelperListener listener, final TWApiException exception) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                downloadEnded();
                // remove returns false for a listener already taken out, which then hears nothing
                // of the failure.
                if (mListeners.remove(listener)) {
                    listener.onDownloadFailed(exception);
                }
            }
        });
    }

    /**
     * Saves what the URL serves into the file; with a listener, its progress is posted as the
     * percentage read (below 100 until the download is complete).
     */
    private void download(String url, File file, final onDownloadHelperListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Any answer other than 200 becomes an IOException, which the callers log and report
            // as a failure.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            // -1 when the server sends no length; the percentage below handles that case.
            long total = connection.getContentLengthLong();
            // Creates the cache or cover folder if needed; the result of mkdirs is not checked, so
            // a failure there surfaces as the FileOutputStream's exception.
            file.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                int lastPercent = -1;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    done += read;
                    // Worked case: a total of 2,000,000 bytes with 500,000 done gives 500,000 *
                    // 100 / 2,000,000 = 25; done equal to total would give 100, capped to 99. Long
                    // arithmetic keeps done * 100 from overflowing an int, and an unknown length
                    // reports 0 throughout.
                    final int percent = total > 0 ? (int) Math.min(99, done * 100 / total) : 0;
                    // Posts only when the whole percentage changes, so there are at most 100 posts
                    // per file however small the reads are.
                    if (listener != null && percent != lastPercent) {
                        lastPercent = percent;
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Checked when the post runs, so a listener removed in the
                                // meantime gets no stale progress.
                                if (mListeners.contains(listener)) {
                                    listener.onDownloadProgress(percent, 100, percent + "%");
                                }
                            }
                        });
                    }
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    private static void unzip(File zip, File folder) throws IOException {
        // The target folder is created first, so entries land in it even when the zip has no
        // directory entries.
        folder.mkdirs();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            ZipEntry entry;
            byte[] buffer = new byte[8192];
            while ((entry = in.getNextEntry()) != null) {
                // Entry names are taken as paths relative to the folder; an existing file with
                // that name is overwritten.
                File target = new File(folder, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // Parent folders are made here because a file entry may come before, or without,
                // its directory entry.
                target.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(target)) {
                    int read;
                    // ZipInputStream.read returns -1 at the end of the current entry, not of the
                    // archive, so this loop copies one file and getNextEntry then moves to the
                    // next.
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                }
            }
        }
    }
}
