/*
 * Builds and runs the app's side navigation menu. It has a fixed set of optional rows (home,
 * archive, region, settings) wired in onCreateView, and a list rebuilt from the current content
 * package, downloaded editions, supplements, extra packages, profiles and HTML links. The setters
 * for the package id, profiles and links store their value, but rebuild the list only once
 * onResume has created the adapter, so earlier values apply on the next resume. Every click goes
 * to one SideMenuActionListener, whether it comes from a fixed row, a list row or the adapter's
 * SupplementClickListener callbacks; with no listener set, the click is dropped. The host activity
 * must be a SideMenuMainActivity, because each rebuild asks it which publication mode is open.
 */
package com.ixtazo.twpublishing.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.adapter.SideMenuAdapter;
import com.ixtazo.twpublishing.adapter.SideMenuObject;
import com.ixtazo.twpublishing.analytics.FirebaseManager;
import com.ixtazo.twpublishing.analytics.TWAnalyticsXiti;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWDownloadHelper;
import com.ixtazo.twpublishing.api.TWLoginHelper;
import com.ixtazo.twpublishing.api.TWNonExpiredShelfPublicationsManager;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.helper.PublicationHelper;
import com.ixtazo.twpublishing.model.HtmlLinks;
import com.ixtazo.twpublishing.model.ProfilesByType;
import com.ixtazo.twpublishing.ui.to.SideMenuMainActivity;
import com.ixtazo.twpublishing.utils.TWUtils;
import com.ixtazo.twpublishing.utils.Typefaces;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class SideMenuFragment extends Fragment implements SideMenuAdapter.SupplementClickListener {

    private static final String TAG = "SideMenuFragment";
    /**
     * Zero means no package has been set, and setupAdapter leaves the list untouched until a
     * non-zero id arrives.
     */
    private int mContentPackageId;
    private ListView mListView;
    /**
     * Created anew in each onResume and null before the first resume; the setters test this to
     * decide whether they can rebuild now.
     */
    private SideMenuAdapter mAdapter;
    /**
     * Receives every menu action; may be null, in which case clicks have no effect.
     */
    private SideMenuActionListener mListener;
    /**
     * Source of the profile rows; null or empty leaves the profiles section out.
     */
    private ProfilesByType mProfiles;
    /**
     * Source of the go-to rows, used only when it and its htmlLinks list are non-null and
     * non-empty.
     */
    private HtmlLinks mLinks;

    public void setListener(SideMenuActionListener listener) {
        mListener = listener;
    }

    /**
     * Rebuilds at once if the list already exists, so the go-to section reflects the new links
     * without waiting for a resume.
     */
    public void setHtmlLinks(HtmlLinks links) {
        mLinks = links;
        if (mAdapter != null) {
            setupAdapter();
        }
    }

    public void setProfilesByType(ProfilesByType profiles) {
        mProfiles = profiles;
        if (mAdapter != null) {
            setupAdapter();
        }
    }

    /**
     * Stores the id; setting 0 makes later rebuilds return early, which leaves the previous rows
     * on screen.
     */
    public void setContentPackageId(int contentPackageId) {
        Log.d(TAG, "update with CP " + contentPackageId);
        this.mContentPackageId = contentPackageId;

        if (mAdapter != null) {
            setupAdapter();
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent and not attached, so the fragment manager adds the returned
        // view; the fixed rows are wired here once for each created view.
        View view = inflater.inflate(R.layout.layout_side_menu, null, false);
        setupButtons(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Non-null here because onCreateView has already returned a view before the fragment
        // resumes.
        View view = getView();

        // A fresh adapter on each resume rebuilds the rows from current data whenever the menu
        // returns to the foreground.
        mAdapter = new SideMenuAdapter(getActivity());
        mListView = view.findViewById(R.id.list);
        mListView.setAdapter(mAdapter);

        setupAdapter();
    }

    /**
     * Lets the host rebuild the list from current data; it needs onResume to have run first, since
     * setupAdapter uses mAdapter directly once an id is set.
     */
    public void refreshAdapter() {
        setupAdapter();
    }


    /**
     * Configures each fixed row only when its id exists in the app's resources, so a layout
     * without that row is skipped. A configured row hides its divider and gets its title text, the
     * default font and, except for home, an icon. On click it passes its displayed title to the
     * listener.
     */
    private void setupButtons(View view) {

        Typeface typefaceNormal = Typefaces.get(getActivity(), getResources().getString(R.string.default_font));

        if (TWUtils.isResourceAvailable("layout_home", "id", getActivity())) {

            LinearLayout homeRow = view.findViewById(R.id.layout_home);
            homeRow.findViewById(R.id.menuIconDivider).setVisibility(View.GONE);

            final TextView titleHome = homeRow.findViewById(R.id.text);
            titleHome.setText(getString(R.string.side_menu_home));

            homeRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    homeClicked(titleHome.getText().toString());
                }
            });

            titleHome.setTypeface(typefaceNormal);
        }

        if (TWUtils.isResourceAvailable("layout_archive", "id", getActivity())) {

            LinearLayout archiveRow = view.findViewById(R.id.layout_archive);
            archiveRow.findViewById(R.id.menuIconDivider).setVisibility(View.GONE);

            final TextView titleArchive = archiveRow.findViewById(R.id.text);
            titleArchive.setText(getString(R.string.side_menu_archive));

            ((ImageView) archiveRow.findViewById(R.id.image)).setImageResource(R.drawable.menu_archive_icon);

            archiveRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The archive row also reports an analytics screen view before forwarding the
                    // click.
                    TWAnalyticsXiti.getInstance().sendScreenView("Archives");
                    archiveClicked(titleArchive.getText().toString());
                }
            });

            titleArchive.setTypeface(typefaceNormal);
        }

        // The region id is looked up by name rather than through R.id, and the found view is
        // null-checked as well, so this row can be absent from both the resources and this layout.
        Integer layoutChangeRegionId = TWUtils.getResourceIfExists("layout_change_region", "id", getActivity());
        if (layoutChangeRegionId != null) {

            LinearLayout regionRow = view.findViewById(layoutChangeRegionId);
            if (regionRow != null) {
                regionRow.findViewById(R.id.menuIconDivider).setVisibility(View.GONE);

                final TextView titleChange = regionRow.findViewById(R.id.text);
                titleChange.setText(getString(R.string.side_menu_change_region));

                ((ImageView) regionRow.findViewById(R.id.image)).setImageResource(R.drawable.menu_regio_icon);

                regionRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        regionClicked(titleChange.getText().toString());
                    }
                });

                titleChange.setTypeface(typefaceNormal);
            }
        }

        if (TWUtils.isResourceAvailable("layout_settings", "id", getActivity())) {

            LinearLayout settingsRow = view.findViewById(R.id.layout_settings);
            settingsRow.findViewById(R.id.menuIconDivider).setVisibility(View.GONE);

            final TextView titleSettings = settingsRow.findViewById(R.id.text);
            titleSettings.setText(getString(R.string.side_menu_settings));

            ((ImageView) settingsRow.findViewById(R.id.image)).setImageResource(R.drawable.menu_settings_icon);

            settingsRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    settingsClicked(titleSettings.getText().toString());
                }
            });

            titleSettings.setTypeface(typefaceNormal);
        }
    }

    /**
     * Rebuilds the whole list in a fixed section order: view mode, my editions, recently
     * published, supplements, extra packages, profiles, go-to links. Each section adds a
     * title-only SideMenuObject followed by its rows, and is skipped when its flags or data leave
     * it empty. The rebuild ends by notifying the adapter and replacing the item click handler.
     */
    private void setupAdapter() {
        // Returns before clearing, so with no package or no attached activity the previous rows
        // stay visible.
        if (mContentPackageId == 0) return;

        Context context = getActivity();
        if (context == null) return;

        ContentPackage contentPackage = ContentPackageHelper.contentPackageForContentPackageId(mContentPackageId, context);

        // Clearing first keeps rows from piling up across repeated rebuilds; the adapter's
        // supplement and package callbacks come back to this fragment.
        mAdapter.clear();
        mAdapter.setOnSupplementClickListener(this);

        boolean isReplicaDownloadable = ContentPackageHelper.isPublicationAvailable(mContentPackageId,
                TWDownloadHelper.DownloadMode.DownloadModePDF, context);

        boolean isNextgenDownloadable = ContentPackageHelper.isPublicationAvailable(mContentPackageId,
                TWDownloadHelper.DownloadMode.DownloadModeTabletOptimized, context);

        boolean isReplicaDownloaded = ContentPackageHelper.isPublicationDownloaded(mContentPackageId,
                TWDownloadHelper.DownloadMode.DownloadModePDF, context);

        boolean isNextgenDownloaded = ContentPackageHelper.isPublicationDownloaded(mContentPackageId,
                TWDownloadHelper.DownloadMode.DownloadModeTabletOptimized, context);

        // The cast requires the host to be a SideMenuMainActivity; the returned mode decides which
        // view-mode row is marked.
        TWDownloadHelper.DownloadMode currentDownloadMode = ((SideMenuMainActivity) getActivity()).getCurrentlyOpenedPublicationType();

        if (!TWAppManager.isNextgenOnly(context)) {
            // The chooser appears only when the app is not nextgen-only, a tablet layout is
            // available, and the device is a tablet or the chooser is enabled for phones.
            if (TWAppManager.isTabletAvailable(context) && (TWUtils.isTablet(context) || TWAppManager.isSideMenuViewModeChooserEnabledOnPhone(context))) {
                //tablet, show download tablet section
                mAdapter.add(new SideMenuObject(getString(R.string.side_menu_view_mode)));
                // The third argument is true on exactly one row: the tablet row when the open
                // publication is DownloadModeTabletOptimized, and the paper row for any other
                // mode, null included. Each row also gets its downloaded flag and the negation of
                // its availability.
                if (currentDownloadMode == TWDownloadHelper.DownloadMode.DownloadModeTabletOptimized) {
                    mAdapter.add(new SideMenuObject(getString(R.string.side_menu_tablet_view), R.drawable.menu_tablet_icon, true, isNextgenDownloaded,
                            !isNextgenDownloadable, SideMenuObject.Actions.ACTION_TABLET));
                    mAdapter.add(new SideMenuObject(getString(R.string.side_menu_paper_view), R.drawable.menu_paper_icon, false, isReplicaDownloaded,
                            !isReplicaDownloadable, SideMenuObject.Actions.ACTION_PAPER));
                } else {
                    mAdapter.add(new SideMenuObject(getString(R.string.side_menu_tablet_view), R.drawable.menu_tablet_icon, false, isNextgenDownloaded,
                            !isNextgenDownloadable, SideMenuObject.Actions.ACTION_TABLET));
                    mAdapter.add(new SideMenuObject(getString(R.string.side_menu_paper_view), R.drawable.menu_paper_icon, true, isReplicaDownloaded,
                            !isReplicaDownloadable, SideMenuObject.Actions.ACTION_PAPER));
                }
            }
        }

        // Recent editions feed both the my-editions and the recently-published sections; the
        // additional downloaded or unexpired packages feed only the date merge below.
        List<ContentPackage> editionItems = ContentPackageHelper.getLastContentPackages(context, contentPackage);
        List<ContentPackage> downloadedContentPackages = ContentPackageHelper.getAdditionalDownloadedOrNotExpiredContentPackages(context);

        if (TWAppManager.showDownloadedArticlesInMenu(getActivity())) {
            // Filled with the downloaded recent editions in their returned order, then with the
            // downloaded additional packages merged in by publication date.
            List<ContentPackage> localeditions = new ArrayList<>();

            //keep the downloaded ones of the recent editions
            if (editionItems != null) {
                for (ContentPackage contentpack : editionItems) {
                    if (contentpack.getContentPackageDownloaded()) {
                        localeditions.add(contentpack);
                    }
                }
            }

            //insert the downloaded additional ones before the first older edition
            if (downloadedContentPackages != null) {
                for (ContentPackage contentpack : downloadedContentPackages) {
                    if (contentpack.getContentPackageDownloaded()) {
                        // Walks the list while the new package is not newer than the entry, then
                        // stops at the first older one. With dates [10, 8, 5] and a new date of 9
                        // the index is 1, giving [10, 9, 8, 5]. A null date or a date equal to
                        // every entry goes to the end, and a date goes before an entry without one.
                        int insertIndex = 0;
                        for (ContentPackage alreadyadded : localeditions) {
                            if (contentpack.getContentPackagePublicationDate() == null || alreadyadded.getContentPackagePublicationDate() != null && !contentpack.getContentPackagePublicationDate().after(alreadyadded.getContentPackagePublicationDate())){
                                insertIndex ++;
                            }else{
                                break;
                            }
                        }

                        localeditions.add(insertIndex, contentpack);
                    }
                }
            }
            //add to the cellitem
            if (localeditions.size() > 0) {

                // The same string serves as the header and as the title of the single row that
                // holds the whole edition list.
                mAdapter.add(new SideMenuObject(getResources().getString(R.string.my_editions)));
                mAdapter.add(new SideMenuObject(getResources().getString(R.string.my_editions), localeditions));
            }
        }


        // Shown whenever recent editions exist, whatever their download state, so a downloaded
        // edition can appear here and under my editions.
        if (editionItems != null && editionItems.size() > 0) {

            mAdapter.add(new SideMenuObject(getResources().getString(R.string.recently_published)));
            mAdapter.add(new SideMenuObject(getResources().getString(R.string.recently_published), editionItems));
        }

        // Counted even when the supplements section ends up hidden; it is passed to the combined
        // supplements row.
        int unreadSupplementsAmount = PublicationHelper.getUnreadAndNonOptionalSupplementsForContentPackageId(mContentPackageId, context);
        // Both lists start empty, so a disabled flag leaves its part blank rather than null.
        List<ContentPackage> multiDaySupplements = new ArrayList<>();
        List<ContentPackagePublication> dailySupplements = new ArrayList<>();

        if (TWAppManager.alwaysShowMultiDaySupplements(getActivity())) {
            multiDaySupplements = TWNonExpiredShelfPublicationsManager.getInstance(getActivity()).getNonExpiredShelfPublications();
        }

        if (TWAppManager.showDailySupplementsInShelfSidemenu(getActivity())) {
            dailySupplements = PublicationHelper.getAllPdfSupplementsForContentPackageId(mContentPackageId, context);
        }

        // One header and one combined row cover both kinds of supplement; the section is added
        // when either list has entries.
        if ((dailySupplements != null && dailySupplements.size() > 0) || (multiDaySupplements != null && multiDaySupplements.size() > 0)) {
            mAdapter.add(new SideMenuObject(getString(R.string.side_menu_supplements)));
            mAdapter.add(new SideMenuObject(dailySupplements, unreadSupplementsAmount, multiDaySupplements));
        }

        //other items
        if (TWUtils.isTablet(context) || (!TWUtils.isTablet(context) && TWAppManager.isHorsSeriesEnabledOnPhone(context))) {

            // Reached on tablets always, and on phones only when extra publications are enabled
            // for them.
            List<ContentPackage> additionalPackages;

            // The supported-products query replaces the plain one when that flag is on.
            if (TWAppManager.isSupportedProductLogicEnabledForExtraPublications(getActivity())) {
                additionalPackages = ContentPackageHelper.getAdditionalDownloadedOrNotExpiredContentPackagesForSupportedProductsLogic(getActivity());
            } else {
                additionalPackages = ContentPackageHelper.getAdditionalDownloadedOrNotExpiredContentPackages(getActivity());
            }

            if (additionalPackages != null && additionalPackages.size() > 0) {
                String headerTitle = getResources().getString(R.string.menu_special_edition_title);
                // Upper-casing uses toUpperCase() with the default locale.
                if (TWAppManager.useUpperCaseSecondCategoryOnSideMenu(context)) {
                    headerTitle = headerTitle.toUpperCase();
                }
                mAdapter.add(new SideMenuObject(headerTitle));
                mAdapter.add(new SideMenuObject(additionalPackages));
            }
        }

        //profiles
        if (TWUtils.isTablet(context) || TWAppManager.isSideMenuProfilesEnabledOnPhone(context)) {
            // Profiles need a tablet or the phone profiles flag, plus a non-empty mProfiles.
            if (mProfiles != null && mProfiles.size() > 0) {

                String onlineProfile = getString(R.string.side_menu_online);

                // An empty side_menu_online string leaves out the header, while the profile rows
                // below can still be added.
                if (onlineProfile.length() > 0) {
                    mAdapter.add(new SideMenuObject(getString(R.string.side_menu_online)));
                }

                // On phones the rows need a second flag, so a phone can show the header without
                // any profile rows.
                if (TWUtils.isTablet(context) || TWAppManager.isSideMenuProfileLinksEnabledOnPhone(context)) {

                    for (ProfilesByType.ProfileByType item : mProfiles) {

                        if (item.Description != null && item.Description.startsWith("app://")) {
                            try {
                                URI uri = URI.create(item.Description);

                                String scheme = uri.getUserInfo();
                                String host = uri.getHost();
                                String path = uri.getPath();

                                Log.d(TAG, "app: " + scheme + ", " + host + ", " + path);

                                // An app counts as installed when the package manager returns a
                                // launch intent for the host name.
                                boolean isAppInstalled = getActivity().getPackageManager().getLaunchIntentForPackage(host) != null;

                                // An installed app with a non-empty path gets a row that opens the
                                // built URL; in every other case the row carries the host for
                                // ACTION_APP.
                                if (isAppInstalled && path != null && !"".equals(path)) {
                                    mAdapter.add(new SideMenuObject(item.Key, scheme + "://" + path, SideMenuObject.Actions.ACTION_URL));
                                } else if (isAppInstalled) {
                                    mAdapter.add(new SideMenuObject(item.Key, host, SideMenuObject.Actions.ACTION_APP));
                                } else {
                                    mAdapter.add(new SideMenuObject(item.Key, host, SideMenuObject.Actions.ACTION_APP));
                                }
                            } catch (IllegalArgumentException e) {
                                Log.w(TAG, "Profile is not added to the list, parsing failed, " + e.getMessage());
                            }
                        } else if (item.Description != null) {
                            String app = "";
                            try {
                                app = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                            } catch (Exception e) {
                                // ignore
                            }
                            // A null email becomes empty. Each placeholder is replaced literally
                            // wherever it occurs: for example {platform} becomes android and {os}
                            // becomes the SDK level, such as 34.
                            String email = TWLoginHelper.getEmail(getActivity()) != null ? TWLoginHelper.getEmail(getActivity()) : "";
                            String url = item.Description.replace("{email}", email)
                                    .replace("{subscriptionreference}", "" + TWLoginHelper.getSubscriptionReference(getActivity()))
                                    .replace("{app}", app)
                                    .replace("{os}", "" + android.os.Build.VERSION.SDK_INT)
                                    .replace("{platform}", "android")
                                    .replace("{device}", "" + android.os.Build.MANUFACTURER + "-"
                                            + Build.MODEL + "-" + android.os.Build.DEVICE + "-an-"
                                            + " droid-v" + android.os.Build.VERSION.SDK_INT);

                            mAdapter.add(new SideMenuObject(item.Key, url, SideMenuObject.Actions.ACTION_URL));
                        }
                    }
                }
            }
        }

        //go to
        if (TWUtils.isTablet(context) || TWAppManager.isSideMenuLinksEnabledOnPhone(context)) {
            // Go-to rows use the same tablet-or-phone-flag gate; each link shows its upper-cased
            // name along with its page id and colours.
            if (mLinks != null && mLinks.htmlLinks != null && mLinks.htmlLinks.size() > 0) {
                mAdapter.add(new SideMenuObject(getString(R.string.side_menu_go_to)));
                for (HtmlLinks.HtmlLink item : mLinks.htmlLinks) {

                    mAdapter.add(new SideMenuObject(item.displayName.toUpperCase(), item.publicationPageId,
                            item.textColor, item.bgColor));
                }
            }
        }

        // A single notify after all the adds redraws the list once.
        mAdapter.notifyDataSetChanged();

        // Set on every rebuild; the new listener replaces the previous one and reads rows from the
        // current adapter by position.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SideMenuObject item = mAdapter.getItem(position);
                switch (item.mAction) {
                    // App rows log a click event, then hand the package name stored in mUrl to the
                    // listener.
                    case ACTION_APP:
                        //Firebase
                        FirebaseManager.getInstance().logTelClickEvent(item.mTitle, "en_continu");
                        appClicked(item.mUrl);
                        break;
                    case ACTION_PAPER:
                        replicaClicked();
                        break;
                    case ACTION_TABLET:
                        nextGenClicked();
                        break;
                    // URL rows log two analytics events and a screen view before forwarding the
                    // URL.
                    case ACTION_URL:
                        FirebaseManager.getInstance().logClicBurger(item.mTitle.toUpperCase());
                        TWAnalyticsXiti.getInstance().sendScreenView("Aide");
                        FirebaseManager.getInstance().logTelClickEvent(item.mTitle, "en_continu");
                        urlClicked(item.mUrl);
                        break;
                    case ACTION_PUBLICATION_PAGE:
                        publicationPageIdClicked(item.mPublicationPageId);
                        break;
                    // Any other action is ignored here.
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Returns DOWNLOADED when the current package has a main publication in the given mode, and
     * NOT_PRESENT otherwise.
     */
    private State getPublicationState(TWDownloadHelper.DownloadMode downloadModePDF) {
        ContentPackagePublication publication =
                ContentPackageHelper.mainPublicationForContentPackage(mContentPackageId, downloadModePDF, getActivity());

        if (publication != null) {
            return State.DOWNLOADED;
        } else {
            return State.NOT_PRESENT;
        }
    }

    @Override
    public void onSupplementClicked(ContentPackagePublication supplement) {
        if (mListener != null) {
            mListener.onOpenSupplementClicked(supplement);
        }
    }

    @Override
    public void onSupplementClicked(ContentPackagePublication supplement, boolean isDownloaded) {
        if (mListener != null) {
            mListener.onOpenSupplementClicked(supplement, isDownloaded);
        }
    }

    @Override
    public void onContentPackageClicked(ContentPackage contentPackage) {
        if (mListener != null) {
            mListener.onContentPackageClicked(contentPackage);
        }
    }

    @Override
    public void onSpecialContentPackageClicked(ContentPackage contentPackage) {
        if (mListener != null) {
            mListener.onSpecialContentPackageClicked(contentPackage);
        }
    }

    @Override
    public void onSpecialContentPackagePriceClicked(ContentPackage contentPackage) {
        if (mListener != null) {
            mListener.onSpecialContentPackagePriceClicked(contentPackage);
        }
    }

    /**
     * The fixed-row handlers pass the title exactly as the row currently displays it.
     */
    private void homeClicked(String title) {
        if (mListener != null) {
            mListener.onHomeClicked(title);
        }
    }

    private void archiveClicked(String title) {
        if (mListener != null) {
            mListener.onArchiveClicked(title);
        }
    }

    private void regionClicked(String title) {
        if (mListener != null) {
            mListener.onRegioClicked(title);
        }
    }

    private void settingsClicked(String title) {
        if (mListener != null) {
            mListener.onSettingsClicked(title);
        }
    }

    /**
     * The view-mode rows carry no argument; the listener decides what switching mode means.
     */
    private void replicaClicked() {
        if (mListener != null) {
            mListener.onReplicaClicked();
        }
    }

    private void nextGenClicked() {
        if (mListener != null) {
            mListener.onNextGenClicked();
        }
    }

    private void urlClicked(String url) {
        if (mListener != null) {
            mListener.onUrlClicked(url);
        }
    }

    private void appClicked(String url) {
        if (mListener != null) {
            mListener.onAppClicked(url);
        }
    }

    private void publicationPageIdClicked(int publicationPageId) {
        if (mListener != null) {
            mListener.onPublicationPageIdClicked(publicationPageId);
        }
    }

    /**
     * Implemented by the host to act on every menu choice. Methods taking a title get a fixed
     * row's displayed text, onUrlClicked gets a built link, and onAppClicked gets a package name.
     */
    public interface SideMenuActionListener {
        void onHomeClicked(String title);

        void onArchiveClicked(String title);

        void onRegioClicked(String title);

        void onOpenSupplementClicked(ContentPackagePublication contentPackagePublication);

        void onOpenSupplementClicked(ContentPackagePublication contentPackagePublication, boolean isDownloaded);

        void onReplicaClicked();

        void onNextGenClicked();

        void onContentPackageClicked(ContentPackage contentPackage);

        void onSettingsClicked(String title);

        void onUrlClicked(String url);

        void onSpecialContentPackageClicked(ContentPackage contentPackage);

        void onSpecialContentPackagePriceClicked(ContentPackage contentPackage);

        void onAppClicked(String url);

        void onPublicationPageIdClicked(int publicationPageId);
    }

    /**
     * Possible results of getPublicationState.
     */
    private enum State {
        NOT_PRESENT,
        DOWNLOADING,
        DOWNLOADED
    }

}
