/*
 * Shows one publication below a header child fragment. onCreate loads the publication, its content
 * package and its pages, and turns the requested page id into a list index. onViewCreated adds the
 * header, plus either an HTML reader child (tablet-optimised mode) or a ViewPager of page images,
 * and onStart wires the header once its view exists. Both readers report shown pages to
 * onPageOpened, which selects the page's category in the header. categoryClicked and
 * openMainOrSupplements either move within the pages or hand another publication to the launcher
 * activity, which replaces this fragment.
 */
package com.ixtazo.twpublishing.ui.hybrid;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWDownloadHelper;
import com.ixtazo.twpublishing.api.TWDownloadInitializerHelper;
import com.ixtazo.twpublishing.api.TWNonExpiredShelfPublicationsManager;
import com.ixtazo.twpublishing.api.model.TWNonExpiredShelfPublicationObject;
import com.ixtazo.twpublishing.api.model.TWSection;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.dao.PublicationPage;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.helper.PublicationHelper;
import com.ixtazo.twpublishing.helper.TWDownloadFileManager;
import com.ixtazo.twpublishing.ui.to.SideMenuMainActivity;
import com.ixtazo.twpublishing.utils.AnalyticsUtils;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import java.io.File;
import java.util.List;

/**
 * The reader of one downloaded publication: the header with its categories on top, the pages
 * below. A tablet-optimised publication shows in the HTML reader, a replica one as its page
 * images, one page at a time, swiped.
 */
public class TWHybridReaderFragment extends Fragment {

    private static final String TAG = "TWHybridReaderFragment";

    /**
     * Sent when a supplement's read state changes; the header recounts its unread badge.
     */
    public static final String ACTION_UPDATE_SUPPLEMENTS_BADGE = "udpate_supplements_button_badge";

    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    private static final String ARG_PUBLICATION_ID = "publication_id";
    private static final String ARG_DOWNLOAD_MODE = "download_mode";
    private static final String ARG_PUBLICATION_PAGE_ID = "publication_page_id";
    /**
     * The child fragment manager restores children under these tags after recreation, so
     * onViewCreated looks them up instead of adding duplicates.
     */
    private static final String TAG_HEADER = "header";
    private static final String TAG_HTML_READER = "html_reader";

    /**
     * Set once in onCreate from the arguments and the stored data; later code reads but never
     * reassigns these four.
     */
    private TWDownloadHelper.DownloadMode mDownloadMode;
    private ContentPackagePublication mPublication;
    private ContentPackage mContentPackage;
    private List<PublicationPage> mPages;
    /**
     * The page to open first in the HTML reader, once it shows its pages; -1 when done.
     */
    private int mStartPage;
    /**
     * Set in onViewCreated, either newly made or found by tag; onStart, the download callbacks and
     * onPageOpened all act on it.
     */
    private TWHeaderBaseFragment mHeader;
    /**
     * Null in tablet-optimised mode and after onDestroyView; categoryClicked and onStart use that
     * null to tell which reader shows the pages.
     */
    private ViewPager mPager;
    /**
     * Reset in onDestroyView, so a header view made for a new reader view gets its categories
     * built again.
     */
    private boolean mCategoriesCreated;

    /**
     * @param publicationPageId the page to open first; 0 for the first page
     */
    public static TWHybridReaderFragment newInstance(long publicationId, TWDownloadHelper.DownloadMode downloadMode, long publicationPageId) {
        // The arguments go in a Bundle so they are still there when the system recreates the
        // fragment.
        TWHybridReaderFragment fragment = new TWHybridReaderFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_PUBLICATION_ID, publicationId);
        args.putSerializable(ARG_DOWNLOAD_MODE, downloadMode);
        args.putLong(ARG_PUBLICATION_PAGE_ID, publicationPageId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = requireArguments();
        Context context = requireContext();
        mDownloadMode = (TWDownloadHelper.DownloadMode) args.getSerializable(ARG_DOWNLOAD_MODE);
        // mPublication is dereferenced right away, so the id must name a stored publication.
        mPublication = PublicationHelper.publicationForPublicationId(args.getLong(ARG_PUBLICATION_ID), context);
        mContentPackage = ContentPackageHelper.contentPackageForContentPackageId(mPublication.getContentPackageID(), context);
        mPages = PublicationHelper.pagesForPublicationId(mPublication.getPublicationID(), context);
        mStartPage = -1;
        long startPageId = args.getLong(ARG_PUBLICATION_PAGE_ID);
        // Scans every page and keeps the last match; with no match, such as an id of 0, mStartPage
        // stays -1. Example: page ids 11, 12, 13 and start id 13 give mStartPage 2.
        for (int i = 0; i < mPages.size(); i++) {
            if (mPages.get(i).getPublicationPageID() == startPageId) {
                mStartPage = i;
            }
        }
        // Only on the first creation, so the read flag is written and the badge broadcast is sent
        // once per opening, not again after a rotation or restore.
        if (savedInstanceState == null) {
            markRead();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.reader_hybrid_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentManager fragmentManager = getChildFragmentManager();
        mHeader = (TWHeaderBaseFragment) fragmentManager.findFragmentByTag(TAG_HEADER);
        if (mHeader == null) {
            mHeader = new TWHeaderDynamicFragment();
            // The header and the HTML reader go in one transaction, and commitNow attaches both
            // before this method returns.
            FragmentTransaction transaction = fragmentManager.beginTransaction()
                    .add(R.id.readerHeaderContainer, mHeader, TAG_HEADER);
            if (isTabletOptimized()) {
                transaction.add(R.id.readerPagesContainer, TWHtmlReaderFragment.newInstance(mPublication.getContentPackageID()), TAG_HTML_READER);
            }
            transaction.commitNow();
        }
        // The pager belongs to the layout, not to a restored child, so it is set up on every view
        // creation.
        if (!isTabletOptimized()) {
            mPager = view.findViewById(R.id.readerPager);
            mPager.setVisibility(View.VISIBLE);
            mPager.setAdapter(new ReplicaPagesAdapter());
            // Math.max turns -1 into page 0. Resetting mStartPage stops onPageOpened from treating
            // it as a pending HTML reader jump.
            mPager.setCurrentItem(Math.max(mStartPage, 0), false);
            mStartPage = -1;
            // The listener is added after setCurrentItem, so the first position is not reported
            // here; onStart reports it once the header is ready.
            mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    onPageOpened(position);
                }
            });
        }
    }

    /**
     * The header builds its categories once its view exists (child views are made after the
     * reader's own onViewCreated).
     */
    @Override
    public void onStart() {
        super.onStart();
        if (!mCategoriesCreated && mHeader.getView() != null) {
            mCategoriesCreated = true;
            mHeader.createCategories(mDownloadMode);
            mHeader.updateForOrientation(getResources().getConfiguration().orientation);
            // The page mode button sits in the header's layout, so it can only be wired once that
            // view exists.
            mHeader.getView().findViewById(R.id.btnSwitchPageMode).setOnClickListener(v -> switchPageMode());
            // The pager's listener missed the first page, so it is reported here to select its
            // category and track it.
            if (mPager != null) {
                onPageOpened(mPager.getCurrentItem());
            }
        }
    }

    /**
     * The launcher handles rotation itself (see the manifest).
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A rotation can arrive before the header's view exists or after it is gone; the update is
        // skipped then.
        if (mHeader != null && mHeader.getView() != null) {
            mHeader.updateForOrientation(newConfig.orientation);
        }
    }

    /**
     * Switches the replica between single pages (mode 0) and spreads of two pages (mode 1), and
     * stores the mode.
     */
    private void switchPageMode() {
        // 1 minus the stored mode flips it: 0 gives 1, 1 gives 0.
        int pageMode = 1 - TWPreferencesHelper.getReplicaPageMode(requireContext());
        TWPreferencesHelper.saveIntValue(requireContext(), pageMode, TWPreferencesHelper.REPLICA_PAGE_MODE);
        mHeader.updatePageModeButton(pageMode);
        if (mPager != null) {
            int page = mPager.getCurrentItem();
            // A new adapter makes the pager ask getPageWidth again, so the new width takes effect;
            // setAdapter moves back to the start, so the current page is restored after it.
            mPager.setAdapter(new ReplicaPagesAdapter());
            mPager.setCurrentItem(page, false);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The next view brings a new header view and a new pager, so both the flag and the old
        // pager reference are dropped.
        mCategoriesCreated = false;
        mPager = null;
    }

    private boolean isTabletOptimized() {
        return mDownloadMode == TWDownloadHelper.DownloadMode.DownloadModeTabletOptimized;
    }

    public TWDownloadHelper.DownloadMode getDownloadMode() {
        return mDownloadMode;
    }

    public ContentPackagePublication getPublication() {
        return mPublication;
    }

    public ContentPackage getContentPackage() {
        return mContentPackage;
    }

    /**
     * All pages of the publication (ads too), in page order: the HTML reader's page positions are
     * indexes in this list.
     */
    public List<PublicationPage> getPublicationPagesList() {
        return mPages;
    }

    /**
     * From the main publication to its first supplement; from a supplement back to the main
     * (replica) publication.
     */
    public void openMainOrSupplements() {
        Context context = requireContext();
        long contentPackageId = mPublication.getContentPackageID();
        // A main publication opens the first PDF supplement of its content package; if there is
        // none, it opens the first shelf publication that exists in the local store.
        if (mPublication.isMain()) {
            List<ContentPackagePublication> supplements = PublicationHelper.getAllPdfSupplementsForContentPackageId(contentPackageId, context);
            if (!supplements.isEmpty()) {
                openPublication(supplements.get(0));
                return;
            }
            // The header shows the button for multi-day supplements alone too
            for (Object object : TWNonExpiredShelfPublicationsManager.getInstance(context).getNonExpiredShelfPublications()) {
                ContentPackagePublication supplement = PublicationHelper.publicationForPublicationId(
                        ((TWNonExpiredShelfPublicationObject) object).publicationId, context);
                // Shelf entries with no stored publication are skipped rather than opened.
                if (supplement != null) {
                    openPublication(supplement);
                    return;
                }
            }
            Log.d(TAG, "No supplement to open for " + contentPackageId);
        } else {
            // A supplement returns to the PDF main publication of its content package; nothing
            // happens if there is none.
            ContentPackagePublication main = ContentPackageHelper.mainPublicationForContentPackage(contentPackageId,
                    TWDownloadHelper.DownloadMode.DownloadModePDF, context);
            if (main != null) {
                openPublication(main);
            }
        }
    }

    /**
     * Opens a publication section in the replica reader, or goes to the first page of the
     * category. The header marks its own tab when the click came from it; the opened page selects
     * the tab otherwise.
     */
    public void categoryClicked(TWSection section, boolean fromHeader) {
        if (section.isPublication()) {
            ContentPackagePublication publication = PublicationHelper.publicationForPublicationId(section.getPublicationId(), requireContext());
            if (publication != null) {
                openPublication(publication);
            }
            return;
        }
        // The first page, in page order, whose category equals the section name ignoring case
        // wins; with no match nothing moves.
        for (int i = 0; i < mPages.size(); i++) {
            if (mPages.get(i).getPageCategory().equalsIgnoreCase(section.getName())) {
                if (mPager != null) {
                    mPager.setCurrentItem(i, false);
                } else {
                    // No pager means the HTML reader shows the pages, which is moved through its
                    // static method.
                    TWHtmlReaderFragment.moveToPage(i);
                }
                return;
            }
        }
    }

    /**
     * A page is shown: its category is selected in the header and the page view is tracked.
     */
    public void onPageOpened(int pagePosition) {
        // Out-of-range positions are ignored, and so are calls while the fragment has no activity,
        // since tracking needs its context.
        if (pagePosition < 0 || pagePosition >= mPages.size() || getActivity() == null) {
            return;
        }
        // Only the HTML reader leaves mStartPage set, and index 0 is already where it starts.
        // Example: with start index 4, the first report moves the reader to page 4 and returns
        // without selecting page 0's category.
        if (mStartPage > 0) {
            // The HTML reader shows its first page; go on to the page asked for
            int startPage = mStartPage;
            mStartPage = -1;
            TWHtmlReaderFragment.moveToPage(startPage);
            return;
        }
        if (mHeader != null && mHeader.getView() != null) {
            mHeader.selectCategory(mPages.get(pagePosition).getPageCategory());
        }
        if (!isTabletOptimized()) {
            // The HTML reader tracks its own pages
            AnalyticsUtils.getInstance(getActivity().getApplicationContext()).trackPageView("ReplicaPage");
        }
    }

    /**
     * Reads a downloaded publication, or downloads it first. This runs after the header's click is
     * handled, since opening a reader closes this one and its header at once.
     */
    private void openPublication(final ContentPackagePublication publication) {
        // The activity is captured now, because the fragment may be detached by the time the
        // posted task runs.
        final SideMenuMainActivity activity = (SideMenuMainActivity) getActivity();
        if (activity == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The activity may be closing by the time the task runs; then nothing is opened.
                if (activity.isFinishing()) {
                    return;
                }
                // A supplement or main replica always opens in PDF mode at its first page.
                if (publication.getDownloaded()) {
                    activity.openReader(publication, TWDownloadHelper.DownloadMode.DownloadModePDF, 0);
                } else {
                    download(activity, publication);
                }
            }
        });
    }

    /**
     * Downloads the publication with its progress in the header, then reads it; a refusal opens
     * the paywall.
     */
    private void download(final SideMenuMainActivity activity, final ContentPackagePublication publication) {
        mHeader.showDownloadProgress(true);
        mHeader.updateProgress(0);
        // The initializer takes the content package id narrowed to int.
        TWDownloadInitializerHelper initializer = new TWDownloadInitializerHelper(activity, (int) publication.getContentPackageID());
        initializer.setOnDownloadInitializerListener(new TWDownloadInitializerHelper.onDownloadInitializerHelperListener() {
            @Override
            public void onInitializerDidSucceed() {
                // The header is passed as the owner, and the callbacks act on it through mOwner.
                TWDownloadHelper.getInstance(activity).startDownloadPublication(publication, new TWDownloadHelper.onDownloadHelperListener<TWHeaderBaseFragment>(mHeader) {
                    @Override
                    public void onDownloadProgress(float progress, int downloadedFiles, String message) {
                        if (mOwner.getView() != null) {
                            // Progress arrives as a float and is cut to an int, so 42.9 shows as
                            // 42. The header is updated only while its view exists.
                            mOwner.updateProgress((int) progress);
                        }
                    }

                    @Override
                    public void onDownloadFailed(TWApiException exception) {
                        // Download failures and initializer failures share one path.
                        onApiException(exception);
                    }

                    @Override
                    public void onDownloadCompleted() {
                        mOwner.showDownloadProgress(false);
                        if (!activity.isFinishing()) {
                            activity.openReader(publication, TWDownloadHelper.DownloadMode.DownloadModePDF, 0);
                        }
                    }
                });
            }

            @Override
            public void onApiException(TWApiException exception) {
                // Hides the progress, then lets the activity choose between the paywall and a
                // toast.
                mHeader.showDownloadProgress(false);
                activity.downloadFailed(publication, exception);
            }
        });
        // The listener is set before the download is prepared, so every callback has a target.
        initializer.prepareDownload();
    }

    private void markRead() {
        // An already read publication causes no database write and no broadcast.
        if (mPublication.getRead()) {
            return;
        }
        Context context = requireContext();
        mPublication.setRead(true);
        ((TWApplication) context.getApplicationContext()).daoSession.getContentPackagePublicationDao().insertOrReplace(mPublication);
        // Only supplements change the supplements badge. setPackage limits delivery to this app's
        // own receivers.
        if (!mPublication.isMain()) {
            context.sendBroadcast(new Intent(ACTION_UPDATE_SUPPLEMENTS_BADGE).setPackage(context.getPackageName()));
        }
    }

    /**
     * The replica's page images, page-&lt;PageNumber&gt;.png in the publication's folder.
     */
    private class ReplicaPagesAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mPages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Two pages a view in spread mode.
         */
        @Override
        public float getPageWidth(int position) {
            // The stored mode is read on every call: 0.5 lets two pages share the pager's width, 1
            // gives each page the full width.
            return TWPreferencesHelper.getReplicaPageMode(requireContext()) == 1 ? 0.5f : 1f;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            PublicationPage page = mPages.get(position);
            // Page number 7, for example, loads page-7.png from the publication's folder.
            File file = new File(TWDownloadFileManager.getPublicationFolder(mPublication, container.getContext()), "page-" + page.getPageNumber() + ".png");
            ImageView imageView = new ImageView(container.getContext());
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // decodeFile returns null when the file is missing or unreadable, which leaves the
            // page blank.
            imageView.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
            imageView.setContentDescription(getString(R.string.reader_page_description, page.getPageNumber()));
            container.addView(imageView);
            // The view itself is the key object, which matches the identity test in
            // isViewFromObject.
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
