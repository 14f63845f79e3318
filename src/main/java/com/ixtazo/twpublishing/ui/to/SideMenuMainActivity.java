/*
 * Hosts the side menu in a drawer and a home fragment chosen by the app's home style, and puts the
 * reader fragment over the home container in a back stack entry named after the reader tag.
 * loadContent runs on creation and again when the app returns from the background; it fetches
 * editions, shelf supplements, redirectors and profiles, and passes the first stored edition to
 * showContentPackage. That method sets mContentPackageId, which menu, settings, region and
 * purchase actions later rely on. Menu, cover and dialog callbacks lead to readOrDownload,
 * openReader, the edition dialog or the login dialog, and downloadFailed sends refused downloads
 * to the login dialog.
 */
package com.ixtazo.twpublishing.ui.to;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.api.RecurrentAndroidQuery;
import com.ixtazo.twpublishing.api.RedirectorManager;
import com.ixtazo.twpublishing.api.TWApiClient;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWDownloadHelper;
import com.ixtazo.twpublishing.api.TWNonExpiredShelfPublicationsManager;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.dao.PublicationPage;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.helper.PublicationHelper;
import com.ixtazo.twpublishing.model.HtmlLinks;
import com.ixtazo.twpublishing.model.ProfilesByType;
import com.ixtazo.twpublishing.ui.SideMenuFragment;
import com.ixtazo.twpublishing.ui.TWDownloadEditionDialogFragment;
import com.ixtazo.twpublishing.ui.TWHelpDialogActivity;
import com.ixtazo.twpublishing.ui.TWHomeTOFragment;
import com.ixtazo.twpublishing.ui.TWLoginDialogFragment;
import com.ixtazo.twpublishing.ui.TWWebviewActivity;
import com.ixtazo.twpublishing.ui.hybrid.TWHybridReaderFragment;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWToastUtil;
import com.ixtazo.twpublishing.utils.consent.ConsentManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * The launcher: the side menu in a drawer beside the home screen (a cover, the kiosque cover or
 * the HTML home of the newest edition), which the reader replaces while a publication is open.
 */
public class SideMenuMainActivity extends AppCompatActivity implements SideMenuFragment.SideMenuActionListener,
        TWDownloadEditionDialogFragment.NewEditionListener, TWAbstractCoverFragment.CoverListener {

    private static final String TAG = "SideMenuMainActivity";
    /**
     * Used both as the reader fragment's tag and as its back stack entry name, so openReader and
     * goBack can pop it by name.
     */
    private static final String TAG_READER = "reader";
    private static final String TAG_EDITION_DIALOG = "edition";
    private static final String TAG_PAYWALL = "paywall";

    private DrawerLayout mDrawerLayout;
    private SideMenuFragment mSideMenuFragment;
    private Fragment mHomeFragment;
    /**
     * Stays 0 until showContentPackage runs; onSettingsClicked and openRegioSettings check for 0
     * before using it.
     */
    private int mContentPackageId;
    /**
     * The edition the download dialog was last opened for.
     */
    private int mDialogContentPackageId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_side_menu_main);
        mDrawerLayout = findViewById(R.id.drawer_layout);
        // The up button is turned into the drawer toggle in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mSideMenuFragment = new SideMenuFragment();
        mSideMenuFragment.setListener(this);
        // Any home style other than kiosque or HTML gets the plain cover.
        int homeStyle = TWAppManager.getHomeStyle(this);
        if (homeStyle == TWAppManager.HOME_STYLE_KIOSQUE) {
            mHomeFragment = new TWCoverKiosqueFragment();
        } else if (homeStyle == TWAppManager.HOME_STYLE_HTML) {
            mHomeFragment = new TWHomeTOFragment();
        } else {
            mHomeFragment = new TWCoverFragment();
        }
        // commitNow attaches the menu and the home fragment at once, before loadContent starts, so
        // its callbacks find them in place.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.side_menu_container, mSideMenuFragment)
                .replace(R.id.home_container, mHomeFragment)
                .commitNow();
        // The side menu marks the open reader's mode
        getSupportFragmentManager().addOnBackStackChangedListener(this::refreshSideMenu);
        // Passing false for recursive means only fragments of this activity's own manager are
        // seen, not children of the reader.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle savedInstanceState) {
                // The HTML home loads the current edition whenever its view is made again
                if (f instanceof TWHomeTOFragment) {
                    ((TWHomeTOFragment) f).updateWithContentPackageId(mContentPackageId);
                }
            }
        }, false);

        ConsentManager.getInstance().showConsentUI(this, false);
        loadContent();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button opens the drawer when it is closed and closes it when it is open.
        if (item.getItemId() == android.R.id.home) {
            if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                mDrawerLayout.closeDrawer(GravityCompat.START);
            } else {
                mDrawerLayout.openDrawer(GravityCompat.START);
            }
            return true;
        } else if (item.getItemId() == R.id.menu_help) {
            startActivity(new Intent(this, TWHelpDialogActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Back from the background, the editions are loaded again.
     */
    @Override
    public void onResume() {
        super.onResume();
        TWApplication application = (TWApplication) getApplication();
        // wasInBackground is read before the timer is stopped; the timer is the one onPause
        // starts.
        if (application.wasInBackground()) {
            loadContent();
        }
        application.stopActivityTransitionTimer();
    }

    @Override
    public void onPause() {
        super.onPause();
        ((TWApplication) getApplication()).startActivityTransitionTimer();
    }

    /**
     * Gets the editions, the multi-day supplements, the redirector pages and the online profiles
     * from the server; the newest regular edition then goes to the side menu and the home screen.
     */
    private void loadContent() {
        TWDownloadHelper downloadHelper = TWDownloadHelper.getInstance(this);
        downloadHelper.setOnDownloadContentPackagePublicationListener(new TWOnDownloadContentPackagePublicationListener() {
            @Override
            public void onRetrieveContentPackages(List<ContentPackage> contentPackageList) {
                // The list passed in is not used; the stored editions are read again and the first
                // one is shown.
                List<ContentPackage> editions = ContentPackageHelper.getLastContentPackages(SideMenuMainActivity.this, null);
                if (!editions.isEmpty()) {
                    // Content package ids are narrowed to int throughout this activity.
                    showContentPackage((int) editions.get(0).getContentPackageID());
                }
            }

            @Override
            public void onContentPackageDownloaded() {
                refreshSideMenu();
            }

            @Override
            public void onError(String errorMessage) {
                TWToastUtil.showTWToast(SideMenuMainActivity.this, errorMessage);
            }
        });
        // The listener is set first, so the results of this call reach it.
        downloadHelper.retrieveContentPackages();

        // The side menu is redrawn once the shelf publications are refreshed.
        TWNonExpiredShelfPublicationsManager.getInstance(this).refreshNonExpiredShelfPublications(new Runnable() {
            @Override
            public void run() {
                refreshSideMenu();
            }
        });
        RedirectorManager.refreshRedirectors(this);

        // A profiles result that cannot be parsed is only logged, and the side menu keeps whatever
        // profiles it had.
        String profilesUrl = TWApiClient.getApiUrl(this) + "Profile/ProfileService.svc/json/GetProfilesByType";
        new TWApiClient(this).executeAsync(profilesUrl, JSONArray.class, new RecurrentAndroidQuery.RecurrentQueryListener<JSONArray>() {
            @Override
            public void onQuerySuccess(JSONArray result) {
                try {
                    mSideMenuFragment.setProfilesByType(ProfilesByType.fromJson(result));
                } catch (JSONException e) {
                    Log.w(TAG, "Unreadable profiles: " + e.getMessage());
                }
            }

            @Override
            public void onQueryFailure() {
                Log.w(TAG, "No profiles");
            }
        });
    }

    /**
     * Shows the edition in the side menu and on the home screen, and gets its page links.
     */
    private void showContentPackage(int contentPackageId) {
        // Stored first, so reopen, settings and region actions use this edition from now on.
        mContentPackageId = contentPackageId;
        mSideMenuFragment.setContentPackageId(contentPackageId);
        // Cover homes only take the id; the HTML home also needs the edition's tablet-optimised
        // main publication downloaded.
        if (mHomeFragment instanceof TWAbstractCoverFragment) {
            ((TWAbstractCoverFragment) mHomeFragment).setContentPackageId(contentPackageId);
        } else if (mHomeFragment instanceof TWHomeTOFragment) {
            ((TWHomeTOFragment) mHomeFragment).updateWithContentPackageId(contentPackageId);
            // Its HTML home comes with the edition's tablet-optimised download
            ContentPackagePublication home = ContentPackageHelper.mainPublicationForContentPackage(contentPackageId,
                    TWDownloadHelper.DownloadMode.DownloadModeTabletOptimized, this);
            // The download starts only when the publication is stored, not yet downloaded, and no
            // download is running in the app.
            if (home != null && !home.getDownloaded() && !((TWApplication) getApplication()).isDownloading()) {
                downloadPublication(home);
            }
        }

        // The edition id is appended to the path; for example, id 1234 ends the URL in
        // GetHtmlLinks/1234.
        String linksUrl = TWApiClient.getApiUrl(this) + "ContentPackage/ContentPackageService.svc/json/GetHtmlLinks/" + contentPackageId;
        new TWApiClient(this).executeAsync(linksUrl, JSONObject.class, new RecurrentAndroidQuery.RecurrentQueryListener<JSONObject>() {
            @Override
            public void onQuerySuccess(JSONObject result) {
                try {
                    mSideMenuFragment.setHtmlLinks(HtmlLinks.fromJson(result));
                } catch (JSONException e) {
                    Log.w(TAG, "Unreadable links: " + e.getMessage());
                }
            }

            @Override
            public void onQueryFailure() {
                Log.w(TAG, "No links for " + mContentPackageId);
            }
        });
    }

    /**
     * The side menu redraws only once it has resumed, since it builds its adapter then.
     */
    private void refreshSideMenu() {
        if (mSideMenuFragment.isResumed()) {
            mSideMenuFragment.refreshAdapter();
        }
    }

    private void closeDrawer() {
        mDrawerLayout.closeDrawer(GravityCompat.START);
    }

    private TWHybridReaderFragment getReader() {
        // The cast returns null when no fragment has the reader tag.
        return (TWHybridReaderFragment) getSupportFragmentManager().findFragmentByTag(TAG_READER);
    }

    /**
     * The reader mode of the open reader, or null when no reader is open.
     */
    public TWDownloadHelper.DownloadMode getCurrentlyOpenedPublicationType() {
        TWHybridReaderFragment reader = getReader();
        return reader != null ? reader.getDownloadMode() : null;
    }

    /**
     * Opens the reader on the publication, at the page with that id (0: the first page).
     */
    public void openReader(ContentPackagePublication publication, TWDownloadHelper.DownloadMode mode, long publicationPageId) {
        closeDrawer();
        // Any reader already open is popped first, so the back stack holds at most one reader
        // entry; the new one is added after it.
        getSupportFragmentManager().popBackStackImmediate(TAG_READER, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // commit is asynchronous, so the reader appears on a later pass of the main loop.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.home_container, TWHybridReaderFragment.newInstance(publication.getPublicationID(), mode, publicationPageId), TAG_READER)
                .addToBackStack(TAG_READER)
                .commit();
    }

    /**
     * Closes the reader, back to the home screen.
     */
    public void goBack() {
        // Pops the reader entry and everything above it; with no reader open nothing changes.
        getSupportFragmentManager().popBackStackImmediate(TAG_READER, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * The download dialog of a publication, to download it (or, with publicationId 0, to read the
     * edition).
     */
    private TWDownloadEditionDialogFragment showEditionDialog(int contentPackageId, int publicationId, String title, boolean isNewEdition,
                                                              boolean isSpecialEdition, boolean autoStartDownload, boolean showReadButton) {
        // Only one edition dialog is shown at a time. The id stored here is what openNextGenReader
        // uses later.
        dismissDialog(TAG_EDITION_DIALOG);
        mDialogContentPackageId = contentPackageId;
        TWDownloadEditionDialogFragment dialog = TWDownloadEditionDialogFragment.newInstance(contentPackageId, publicationId, title,
                isNewEdition, isSpecialEdition, autoStartDownload, showReadButton);
        dialog.setNewEditionListener(this);
        dialog.show(getSupportFragmentManager(), TAG_EDITION_DIALOG);
        return dialog;
    }

    private void downloadPublication(ContentPackagePublication publication) {
        // Always starts the download on its own and hides the read button.
        showEditionDialog((int) publication.getContentPackageID(), (int) publication.getPublicationID(),
                publication.getPublicationName(), false, false, true, false);
    }

    private void dismissDialog(String tag) {
        Fragment dialog = getSupportFragmentManager().findFragmentByTag(tag);
        // dismissAllowingStateLoss lets this work even after the activity's state has been saved.
        if (dialog instanceof DialogFragment) {
            ((DialogFragment) dialog).dismissAllowingStateLoss();
        }
    }

    /**
     * Opens the publication in the reader when it is downloaded, else downloads it first.
     */
    private void readOrDownload(ContentPackagePublication publication, TWDownloadHelper.DownloadMode mode, long publicationPageId) {
        if (publication.getDownloaded()) {
            openReader(publication, mode, publicationPageId);
        } else {
            downloadPublication(publication);
        }
    }

    // SideMenuActionListener

    @Override
    public void onHomeClicked(String mTitle) {
        // Home closes any open reader and shows the first stored edition again.
        closeDrawer();
        goBack();
        List<ContentPackage> editions = ContentPackageHelper.getLastContentPackages(this, null);
        if (!editions.isEmpty()) {
            showContentPackage((int) editions.get(0).getContentPackageID());
        }
    }

    @Override
    public void onArchiveClicked(String mTitle) {
        // The menu layout has no archive row, so this is not called.
    }

    @Override
    public void onRegioClicked(String mTitle) {
        closeDrawer();
        openRegioSettings();
    }

    @Override
    public void onOpenSupplementClicked(ContentPackagePublication contentPackagePublication) {
        // Uses the publication's own downloaded flag.
        onOpenSupplementClicked(contentPackagePublication, contentPackagePublication.getDownloaded());
    }

    @Override
    public void onOpenSupplementClicked(ContentPackagePublication contentPackagePublication, boolean isDownloaded) {
        // The stored copy is read again; the reader opens only when both the caller and the store
        // say the publication is downloaded, otherwise the passed object is downloaded.
        ContentPackagePublication stored = PublicationHelper.publicationForPublicationId(contentPackagePublication.getPublicationID(), this);
        if (isDownloaded && stored != null && stored.getDownloaded()) {
            openReader(stored, TWDownloadHelper.DownloadMode.DownloadModePDF, 0);
        } else {
            downloadPublication(contentPackagePublication);
        }
    }

    @Override
    public void onReplicaClicked() {
        reopenCurrentEdition(TWDownloadHelper.DownloadMode.DownloadModePDF);
    }

    @Override
    public void onNextGenClicked() {
        reopenCurrentEdition(TWDownloadHelper.DownloadMode.DownloadModeTabletOptimized);
    }

    private void reopenCurrentEdition(TWDownloadHelper.DownloadMode mode) {
        // Nothing happens when the current edition has no main publication in that mode, including
        // while mContentPackageId is still 0.
        ContentPackagePublication publication = ContentPackageHelper.mainPublicationForContentPackage(mContentPackageId, mode, this);
        if (publication != null) {
            readOrDownload(publication, mode, 0);
        }
    }

    @Override
    public void onContentPackageClicked(ContentPackage contentPackage) {
        // A click from the menu does not start the download itself and marks the edition as new.
        onContentPackageClicked(contentPackage, false, true);
    }

    /**
     * Opens the download dialog of the edition's main publication in the preferred reader mode:
     * to read it when it is downloaded, else to download it.
     */
    public void onContentPackageClicked(ContentPackage contentPackage, boolean autoStartDownload, boolean isNewEdition) {
        closeDrawer();
        int contentPackageId = (int) contentPackage.getContentPackageID();
        // The preferred reader version comes first, and PDF is the fallback when the edition has
        // no main publication in it.
        ContentPackagePublication publication = ContentPackageHelper.mainPublicationForContentPackage(contentPackageId,
                TWPreferencesHelper.getPreferredReaderVersion(this), this);
        if (publication == null) {
            publication = ContentPackageHelper.mainPublicationForContentPackage(contentPackageId, TWDownloadHelper.DownloadMode.DownloadModePDF, this);
        }
        // A missing publication counts as downloaded. A downloaded edition gives publicationId 0
        // and a read button; otherwise the dialog gets the publication's id and no read button.
        boolean downloaded = publication == null || publication.getDownloaded();
        showEditionDialog(contentPackageId, downloaded ? 0 : (int) publication.getPublicationID(), contentPackage.getContentPackageName(),
                isNewEdition, false, autoStartDownload, downloaded);
    }

    @Override
    public void onSettingsClicked(String mTitle) {
        closeDrawer();
        // The account dialog offers the current edition for sale, so it needs one.
        if (mContentPackageId == 0) {
            TWToastUtil.showTWToast(this, R.string.content_packages_failed);
            return;
        }
        showLoginDialog(mContentPackageId, null);
    }

    @Override
    public void onUrlClicked(String mUrl) {
        if (!mUrl.matches("https?:.*")) {
            // An app's deep link
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl)));
            return;
        }
        Intent intent = new Intent(this, TWWebviewActivity.class);
        intent.putExtra(TWWebviewActivity.WEB_URL, mUrl);
        startActivity(intent);
    }

    @Override
    public void onSpecialContentPackageClicked(ContentPackage contentPackage) {
        closeDrawer();
        // Publication id 0 and the special flag make the dialog show the edition rather than one
        // publication.
        showEditionDialog((int) contentPackage.getContentPackageID(), 0, contentPackage.getContentPackageName(), false, true, false, false);
    }

    /**
     * Opens the special edition's dialog and starts its purchase there.
     */
    @Override
    public void onSpecialContentPackagePriceClicked(ContentPackage contentPackage) {
        closeDrawer();
        TWDownloadEditionDialogFragment dialog = showEditionDialog((int) contentPackage.getContentPackageID(), 0,
                contentPackage.getContentPackageName(), false, true, false, false);
        // show only schedules the dialog's transaction; executing it now attaches the dialog
        // before buySpecial is called on it.
        getSupportFragmentManager().executePendingTransactions();
        dialog.buySpecial(contentPackage);
    }

    /**
     * Starts the app with that package name, or its store page when it is not installed.
     */
    @Override
    public void onAppClicked(String url) {
        // The url is a package name; getLaunchIntentForPackage returns null when that app is not
        // installed.
        Intent launch = getPackageManager().getLaunchIntentForPackage(url);
        if (launch != null) {
            startActivity(launch);
            return;
        }
        try {
            // The market scheme is tried first, and the web store page is used when no app handles
            // it.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + url)));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + url)));
        }
    }

    /**
     * Opens the reader on the page with that id, in the mode of its publication.
     */
    @Override
    public void onPublicationPageIdClicked(int publicationPageId) {
        closeDrawer();
        // Nothing opens if the page or its publication is not stored.
        PublicationPage page = ((TWApplication) getApplication()).daoSession.getPublicationPageDao().load(publicationPageId);
        ContentPackagePublication publication = page != null ? PublicationHelper.publicationForPublicationId(page.getPublicationID(), this) : null;
        if (publication == null) {
            return;
        }
        // Newspapers open in PDF mode and other publications in tablet-optimised mode, at the
        // clicked page.
        readOrDownload(publication, PublicationHelper.isNewsPaper(publication, this)
                ? TWDownloadHelper.DownloadMode.DownloadModePDF : TWDownloadHelper.DownloadMode.DownloadModeTabletOptimized, publicationPageId);
    }

    // NewEditionListener

    @Override
    public void onOpenContentPackage(int contentPackageId) {
        dismissDialog(TAG_EDITION_DIALOG);
        // The reader is closed before the edition is shown, so the home screen shows it.
        goBack();
        showContentPackage(contentPackageId);
    }

    @Override
    public void openReplicaReaderWithPublicationId(int publicationId) {
        dismissDialog(TAG_EDITION_DIALOG);
        ContentPackagePublication publication = PublicationHelper.publicationForPublicationId(publicationId, this);
        if (publication != null) {
            openReader(publication, TWDownloadHelper.DownloadMode.DownloadModePDF, 0);
        }
    }

    @Override
    public void openNextGenReader() {
        dismissDialog(TAG_EDITION_DIALOG);
        // Uses the edition of the last opened dialog, which can differ from mContentPackageId.
        ContentPackagePublication publication = ContentPackageHelper.mainPublicationForContentPackage(mDialogContentPackageId,
                TWDownloadHelper.DownloadMode.DownloadModeTabletOptimized, this);
        if (publication != null) {
            openReader(publication, TWDownloadHelper.DownloadMode.DownloadModeTabletOptimized, 0);
        }
    }

    /**
     * Downloads the bought edition.
     */
    @Override
    public void onInAppPurchaseSuccess(ContentPackage cp) {
        // The PDF main publication is downloaded; nothing happens if the edition has none.
        ContentPackagePublication publication = ContentPackageHelper.mainPublicationForContentPackage(cp.getContentPackageID(),
                TWDownloadHelper.DownloadMode.DownloadModePDF, this);
        if (publication != null) {
            downloadPublication(publication);
        }
    }

    // CoverListener

    @Override
    public void onCoverReady() {
        // Both cover callbacks redraw the side menu, and the layer flag is not used.
        refreshSideMenu();
    }

    @Override
    public void onCoverReady(boolean enablePrefLayer) {
        refreshSideMenu();
    }

    /**
     * The paywall for an edition the server would not let the user download: a login there
     * retries the download, a purchase downloads the edition.
     */
    public void openPayWallForPublication(final ContentPackagePublication publication) {
        // The edition dialog is dismissed so the login dialog does not sit beside it.
        dismissDialog(TAG_EDITION_DIALOG);
        showLoginDialog((int) publication.getContentPackageID(), publication);
    }

    /**
     * A download the server refused opens the paywall; any other failure is told in a toast.
     */
    public void downloadFailed(ContentPackagePublication publication, TWApiException exception) {
        // Only the exact message "download refused" opens the paywall. Any other message is shown
        // as it is, and a missing exception or message shows the generic failure text.
        if (exception != null && "download refused".equals(exception.getMessage())) {
            openPayWallForPublication(publication);
        } else if (exception != null && exception.getMessage() != null) {
            TWToastUtil.showTWToast(this, exception.getMessage());
        } else {
            TWToastUtil.showTWToast(this, R.string.download_failed);
        }
    }

    private void showLoginDialog(int contentPackageId, final ContentPackagePublication publication) {
        // Any earlier login dialog is dismissed first, so only one is shown.
        dismissDialog(TAG_PAYWALL);
        final TWLoginDialogFragment dialog = new TWLoginDialogFragment();
        Bundle args = new Bundle();
        // The id goes in as a long under this key.
        args.putLong("contentPackageId", contentPackageId);
        dialog.setArguments(args);
        dialog.setOnLoginDialogListener(new TWLoginDialogFragment.OnLoginDialogListener() {
            @Override
            public void onApiException(TWApiException exception) {
                TWToastUtil.showTWToast(SideMenuMainActivity.this, exception.getMessage());
            }

            @Override
            public void onInAppPurchaseSuccess() {
                dialog.dismissAllowingStateLoss();
                // With a publication, it is downloaded; without one, the current edition's PDF
                // main publication is, through onInAppPurchaseSuccess, using mContentPackageId
                // rather than the id given to this dialog.
                if (publication != null) {
                    downloadPublication(publication);
                } else {
                    ContentPackage cp = ContentPackageHelper.contentPackageForContentPackageId(mContentPackageId, SideMenuMainActivity.this);
                    if (cp != null) {
                        SideMenuMainActivity.this.onInAppPurchaseSuccess(cp);
                    }
                }
            }

            @Override
            public void onLoginSuccess() {
                dialog.dismissAllowingStateLoss();
                // A login can change what the menu offers, so it is redrawn, and a refused
                // download is then tried again.
                refreshSideMenu();
                if (publication != null) {
                    downloadPublication(publication);
                }
            }

            // Closing the paywall does nothing else.
            @Override
            public void onPayWallClosed() {
            }
        });
        dialog.show(getSupportFragmentManager(), TAG_PAYWALL);
    }

    /**
     * A choice of the regions the settings name; the chosen one is stored and the cover shows it.
     */
    public void openRegioSettings() {
        // The chosen name is stored, and the cover gets the current id again so it can show the
        // region. This is skipped when the home is not a cover or no edition has been shown yet.
        final String[] regions = TWAppManager.getRegions(this);
        new AlertDialog.Builder(this)
                .setTitle(R.string.side_menu_change_region)
                .setItems(regions, (dialog, which) -> {
                    TWPreferencesHelper.saveStringValue(this, regions[which], TWPreferencesHelper.REGIO_NAME);
                    if (mHomeFragment instanceof TWAbstractCoverFragment && mContentPackageId != 0) {
                        ((TWAbstractCoverFragment) mHomeFragment).setContentPackageId(mContentPackageId);
                    }
                })
                .show();
    }
}
