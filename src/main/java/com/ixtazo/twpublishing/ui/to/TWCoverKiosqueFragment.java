/*
 * Shows the cover of one content package with a download button and progress bar, above a
 * horizontal row of kiosque publication covers. onCreateView binds the views and wires the
 * layout-change and regio handlers. onResume loads the cover image, builds the row, registers a
 * listener on the shared TWKiosqueManager instance and asks it to refresh, and onPause clears that
 * listener. The updateCover override refreshes buttons, header text and the row, then notifies
 * mListener. The cover thumbnail is loaded with Picasso and resized by scaleCoverImage to fit
 * mCoverLayout, and a blurred copy can become that layout's background.
 */
package com.ixtazo.twpublishing.ui.to;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWDownloadHelper;
import com.ixtazo.twpublishing.api.TWHorsSerieValidationEnum;
import com.ixtazo.twpublishing.api.TWKiosqueManager;
import com.ixtazo.twpublishing.api.model.TWKiosquePublication;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.helper.PublicationHelper;
import com.ixtazo.twpublishing.helper.TWDownloadFileManager;
import com.ixtazo.twpublishing.helper.UiHelper;
import com.ixtazo.twpublishing.service.CoverDownloadService;
import com.ixtazo.twpublishing.utils.ScalingUtilities;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWToastUtil;
import com.ixtazo.twpublishing.utils.TWUtils;
import com.ixtazo.twpublishing.utils.Typefaces;
import com.ixtazo.twpublishing.view.SideMenuCoverView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Cover fragment with a kiosque.
 * <p/>
 * It shows the cover image of a {@link com.ixtazo.twpublishing.dao.ContentPackage}, a download button
 * and a horizontal list of the kiosque publications.
 * <p/>
 */
public class TWCoverKiosqueFragment extends TWAbstractCoverFragment {

    private static final String TAG = "TWCoverKiosqueFragment";
    private ImageView mImgCover;
    private RelativeLayout mImgCoverParent;
    private RelativeLayout mReaderHeaderBar;
    private RelativeLayout mLayoutCoverBottomButtons;
    /**
     * Container whose size drives scaleCoverImage and which receives the blurred cover as its
     * background.
     */
    private RelativeLayout mCoverLayout;
    private ProgressBar mCoverDownloadProgressBar;
    private TextView txtDownloadProgress;
    private TextView txtCoverBarText;
    private ProgressBar mKiosqueUpdateProgressBar;

    private TextView txtKiosqueMainPublicationName;

    /**
     * Holds at most one horizontal LinearLayout whose children are SideMenuCoverView items, each
     * tagged with its TWKiosquePublication; updateKiosque relies on that structure when it
     * compares old and new rows.
     */
    private HorizontalScrollView mHorizontalScrollView;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without a parent and cast to RelativeLayout, so the layout's root element must
        // be a RelativeLayout.
        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.layout_nextgen_cover_kiosque, null);

        mImgCover = layout.findViewById(R.id.imgCover);
        mImgCoverParent = layout.findViewById(R.id.imgCoverParent);
        mReaderHeaderBar = layout.findViewById(R.id.readerHeaderBar);
        mLayoutCoverBottomButtons = layout.findViewById(R.id.layoutCoverBottom);
        mCoverLayout = layout.findViewById(R.id.coverLayout);
        // Scaling needs non-zero sizes for both mImgCover and mCoverLayout, so it is re-run each
        // time the cover container is laid out, including after rotation or resizing.
        mCoverLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right,
                                       int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // its possible that the layout is not complete in which case
                // we will get all zeroes for our dimensions, we ignore that case
                if (left == 0 && top == 0 && right == 0 && bottom == 0) {
                    return;
                }

                scaleCoverImage();
            }
        });

        txtDownloadProgress = layout.findViewById(R.id.txtDownloadProgress);

        // mCoverDownloadButton and downloadClickListener are inherited from
        // TWAbstractCoverFragment.
        mCoverDownloadButton = layout.findViewById(R.id.coverDownloadButton);
        mCoverDownloadButton.setOnClickListener(downloadClickListener);

        mCoverDownloadProgressBar = layout.findViewById(R.id.coverDownloadProgressBar);
        txtCoverBarText = layout.findViewById(R.id.txtCoverBarText);
        // Widens the tappable area of the header text to its right so the regio selector is easier
        // to hit.
        UiHelper.extendTouchAreaToRight(layout, txtCoverBarText, 300);

        // When the regio dropdown is enabled, both the header text and the optional dropdown icon
        // open the regio settings; the cast requires the host activity to be a
        // SideMenuMainActivity.
        if (TWAppManager.isRegioDropdownAvailableOnCover(getActivity())) {
            txtCoverBarText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((SideMenuMainActivity) getActivity()).openRegioSettings();
                }
            });

            ImageView kiosqueRegioDropDownIcon = layout.findViewById(R.id.kiosqueRegioDropdownIcon);

            // The icon is optional in the layout, so it is shown and wired only when present.
            if (kiosqueRegioDropDownIcon != null) {
                kiosqueRegioDropDownIcon.setVisibility(View.VISIBLE);
                UiHelper.extendTouchAreaToRight((View) kiosqueRegioDropDownIcon.getParent(), kiosqueRegioDropDownIcon, 300);

                kiosqueRegioDropDownIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((SideMenuMainActivity) getActivity()).openRegioSettings();
                    }
                });
            }
        }

        txtKiosqueMainPublicationName = layout.findViewById(R.id.txtKiosqueMainPublicationName);

        mKiosqueUpdateProgressBar = layout.findViewById(R.id.kisosqueUpdateProgressBar);

        mReaderHeaderBar.setVisibility(View.VISIBLE);
        mHorizontalScrollView = layout.findViewById(R.id.horizontalKiosqueScrollView);
        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cover and row are first drawn from data already held, so something shows before the
        // refresh below completes.
        updateCoverImage();
        updateKiosque();

        // The listener is set before refreshKiosquePublications is called so the started, updated
        // and failed callbacks of that refresh reach this fragment; the progress bar is hidden on
        // both success and failure.
        TWKiosqueManager.getInstance(getActivity()).setKiosqueChangeListener(new TWKiosqueManager.KiosqueChangeListener() {
            @Override
            public void onKiosqueUpdateStarted() {
                showKiosqueUpdateProgressbar(true);
            }

            @Override
            public void onKiosqueUpdated() {
                Log.d(TAG, "kiosquePublications: " + TWKiosqueManager.getInstance(getActivity()).getKiosquePublications().size());
                updateKiosque();
                showKiosqueUpdateProgressbar(false);
            }

            @Override
            public void onKiosqueUpdateFailed(TWApiException ex) {
                showKiosqueUpdateProgressbar(false);
            }
        });
        // Starts the refresh whose outcome arrives through the listener registered above.
        TWKiosqueManager.getInstance(getActivity()).refreshKiosquePublications();
    }

    @Override
    public void onPause() {
        super.onPause();
        // onResume sets the listener again
        TWKiosqueManager.getInstance(getActivity()).setKiosqueChangeListener(null);
    }

    @Override
    protected void updateCover() {
        // Can run before onCreateView has bound the views or after the fragment has left its
        // activity; a null header text marks the unbound case.
        if(getActivity() == null || txtCoverBarText == null){
            return;
        }
        showCoverButtons();
        updateCoverImage();

        // The progress bar replaces the download button whenever the inherited mShowDownloadButton
        // flag is false.
        showDownloadProgress(!mShowDownloadButton);

        // Three exclusive header formats are checked in order: date only in the default font; on
        // tablets, regio name and date, e.g. "North - <date>"; on phones, package name, optionally
        // followed by the date, with the date also shown as the main publication name. When none
        // applies, the header text is left unchanged.
        if (TWAppManager.showDateOnKiosqueTitle(getContext())) {
            ContentPackage cp = ContentPackageHelper.contentPackageForContentPackageId(mContentPackageId, getActivity());
            String formattedPublicationDate = ContentPackageHelper.getFormattedPublicationDate(getActivity(), cp.getContentPackagePublicationDate(), false);
            txtCoverBarText.setText(formattedPublicationDate);

            Typeface typeface;
            typeface = Typefaces.get(getActivity(), getResources().getString(R.string.default_font));
            txtCoverBarText.setTypeface(typeface);
        } else if (TWAppManager.tabletCoverShowHeaderText(getActivity()) && TWUtils.isTablet(getActivity())) {
            ContentPackage cp = ContentPackageHelper.contentPackageForContentPackageId(mContentPackageId, getActivity());
            String formattedPublicationDate = ContentPackageHelper.getFormattedPublicationDate(getActivity(), cp.getContentPackagePublicationDate(), false);

            String regioName = TWPreferencesHelper.getRegioName(getActivity());
            txtCoverBarText.setText(regioName + " - " + formattedPublicationDate);
        } else if (TWAppManager.phoneCoverShowHeaderText(getActivity())) {
            ContentPackage cp = ContentPackageHelper.contentPackageForContentPackageId(mContentPackageId, getActivity());
            String formattedPublicationDate = ContentPackageHelper.getFormattedPublicationDate(getActivity(), cp.getContentPackagePublicationDate(), false);

            if (TWAppManager.kiosqueShowCpNameCpDate(getActivity())) {
                txtCoverBarText.setText(cp.getContentPackageName() + " - " + formattedPublicationDate);
            } else {
                txtCoverBarText.setText(cp.getContentPackageName());
            }
            txtKiosqueMainPublicationName.setText(formattedPublicationDate);
        }

        // The row is rebuilt here too, so a change of content package refreshes both cover and
        // kiosque before listeners are told.
        updateKiosque();

        if (mListener != null) {
            mListener.onCoverReady();
        }
    }

    @Override
    protected void updateCover(boolean updateFreeDownload) {
        updateCover();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // scale image when orientation is changed
        updateCoverImage();
    }

    private void updateCoverImage() {

        // The thumbnail path is resolved from mContentPackageId; with no path nothing is loaded
        // and the view keeps its previous image.
        final File filePath = TWDownloadFileManager.getContentPackageCoverThumbPathWithID(mContentPackageId, getActivity());
        if (filePath != null && mImgCover != null) {
            Picasso.with(getActivity()).load(filePath).into(mImgCover, new Callback() {
                @Override
                public void onSuccess() {
                    // Posted to the view's queue so scaling runs after Picasso has placed the
                    // drawable; the border background is set only after scaling.
                    mImgCover.post(new Runnable() {
                        @Override
                        public void run() {
                            scaleCoverImage();
                            if (mImgCover != null) {
                                mImgCover.setBackgroundResource(R.drawable.background_border);
                            }
                        }
                    });
                    // Optional blurred backdrop: the thumbnail is decoded again at one eighth of
                    // its size (inSampleSize 8 turns 1600x2400 into 200x300), blurred with radius
                    // 10, and given alpha 90 of 255, about 35% opacity.
                    if (getActivity() != null && TWAppManager.useBlurOnKiosqueCover(getActivity())) {
                        if (mCoverLayout != null) {
                            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                            bmOptions.inSampleSize = 8;
                            bmOptions.outHeight = 1000;
                            bmOptions.outWidth = 2000;
                            Bitmap bitmap = BitmapFactory.decodeFile(filePath.getAbsolutePath(), bmOptions);

                            Drawable drawable = new BitmapDrawable(TWCoverKiosqueFragment.this.getResources(),
                                    ScalingUtilities.fastblur(bitmap, 1f, 10));

                            drawable.setAlpha(90);

                            // setBackground exists from Jelly Bean on; older releases use
                            // setBackgroundDrawable.
                            if (TWUtils.hasJellyBean()) {
                                mCoverLayout.setBackground(drawable);
                            } else {
                                mCoverLayout.setBackgroundDrawable(drawable);
                            }
                        }
                    }
                }

                @Override
                public void onError() {

                }
            });
        }
    }

    /**
     * Enlarges the cover bitmap to fit inside mCoverLayout without shrinking it, then sizes the
     * ImageView to match. It does nothing until the view has a drawable and a non-zero size, and
     * the drawable must be a BitmapDrawable.
     */
    private void scaleCoverImage() {

        if (mImgCover != null && mImgCover.getDrawable() != null && mImgCover.getHeight() != 0 && mImgCover.getWidth() != 0) {
            Bitmap bitmap = ((BitmapDrawable) mImgCover.getDrawable()).getBitmap();
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            // scale it to fit the layout
            float scaleW = (float) mCoverLayout.getWidth() / (float) width;
            float scaleH = (float) mCoverLayout.getHeight() / (float) height;

            // To fill the screen with borders visible:
            float scale = Math.max(1f, Math.min(scaleW, scaleH));

            Log.d(TAG, "scale: " + scaleW + " " + scaleH + " " + scale);

            float newWidth = width * scale;
            float newHeight = height * scale;

            // The scaled copy replaces the drawable, so a later call measures the enlarged bitmap:
            // after the 600x900 example, scaleH is 900/900 = 1 and the scale stays 1, so repeated
            // layout passes do not keep growing the image.
            if (scale != 1.0f) {
                Matrix matrix = new Matrix();
                matrix.postScale(scale, scale);

                bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);

                mImgCover.setImageDrawable(new BitmapDrawable(bitmap));
                mImgCover.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }

            // get image view layout param
            RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) mImgCover.getLayoutParams();
            // Layout params are changed only when they differ, because setLayoutParams requests a
            // new layout, which fires the layout-change listener and calls this method again.
            if (param.width != newWidth || param.height != newHeight) {
                param.width = (int) (newWidth);
                param.height = (int) (newHeight);

                // set the layout param
                mImgCover.setLayoutParams(param);
            }

        }
    }

    @Override
    public void showDownloadProgress(boolean show) {
        Log.e(TAG, "showDownloadProgress " + show);
        // Can be called before the views are bound; in that case nothing happens.
        if(mCoverDownloadProgressBar == null){
            return;
        }
        // Progress bar and progress text are shown together and the download button hidden, or the
        // reverse.
        mCoverDownloadProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        mCoverDownloadButton.setVisibility(show ? View.GONE : View.VISIBLE);
        txtDownloadProgress.setVisibility(show ? View.VISIBLE : View.GONE);
        // When progress is hidden, the bar and label are reset so the next download starts from
        // zero, the inherited updateButton refreshes the button, and the bottom bar loses its
        // gradient backdrop.
        if (!show) { // without progress
            mCoverDownloadProgressBar.setProgress(0);
            txtDownloadProgress.setText("");
            updateButton();
            if (mLayoutCoverBottomButtons != null) {
                if (TWUtils.hasJellyBean()) {
                    mLayoutCoverBottomButtons.setBackground(null);
                } else {
                    mLayoutCoverBottomButtons.setBackgroundDrawable(null);
                }
            }
        } else {
            // While downloading, a gradient sits behind the bottom bar so the progress text stays
            // readable over the cover.
            if (mLayoutCoverBottomButtons != null) {
                if (TWUtils.hasJellyBean()) {
                    mLayoutCoverBottomButtons.setBackground(getResources().getDrawable(R.drawable.cover_button_gradient_backgorund));
                } else {
                    mLayoutCoverBottomButtons.setBackgroundDrawable(getResources().getDrawable(R.drawable.cover_button_gradient_backgorund));
                }
            }
        }

        TWAppManager.isTabletAvailable(getActivity());
    }

    @Override
    public void updateDownloadProgress(final int progress, final String labelText) {
        // Posted to the progress bar so callers on a background download thread do not touch views
        // directly; a null label keeps the previous text.
        mCoverDownloadProgressBar.post(new Runnable() {
            @Override
            public void run() {
                mCoverDownloadProgressBar.setProgress(progress);
                if (labelText != null) {
                    txtDownloadProgress.setText(labelText);
                }
            }
        });
    }

    /**
     * This layout has no button states or read button to change, so these callbacks do nothing.
     */
    @Override
    public void setDownloadButtonState(String state) {
    }

    @Override
    public void showReadButton(boolean showReadButton) {
    }

    private void showCoverButtons() {
        if (mLayoutCoverBottomButtons != null) {
            mLayoutCoverBottomButtons.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideCoverButtons() {
        // INVISIBLE keeps the bottom bar's space, so the cover layout does not shift when the
        // buttons return.
        mLayoutCoverBottomButtons.setVisibility(View.INVISIBLE);
    }

    /**
     * Rebuilds the row from the manager's current list unless the same publications are already
     * shown. Reuse needs a non-empty list with as many items as existing views, and every new
     * item's toString must match a tagged view. Example: views tagged A, B, C and a new list A, B,
     * C leave nothing after removeAll, so the method returns; A, B, D leaves D and forces a
     * rebuild.
     */
    private void updateKiosque() {
        if (getActivity() == null) {
            Log.w(TAG, "Activity is null, kiosque is not updated!");
            return;
        }
        ArrayList<TWKiosquePublication> kiosquePublications = TWKiosqueManager.getInstance(getActivity()).getKiosquePublications();
        // To prevent the redraw of the kiosque.
        // If kiosque size is the same  and there are initialized covers then do not rebuild the kiosque
        List<String> kiosquePubListNew = null;
        List<String> kiosquePubListOld = null;

        if (kiosquePublications != null
                && kiosquePublications.size() > 0
                && mHorizontalScrollView.getChildCount() > 0
                && kiosquePublications.size() == ((ViewGroup) mHorizontalScrollView.getChildAt(0)).getChildCount()) {
            kiosquePubListNew = new ArrayList<>();

            for (TWKiosquePublication item : kiosquePublications) {
                kiosquePubListNew.add(item.toString());
            }

            kiosquePubListOld = new ArrayList<String>();

            for (int i = 0; i < ((ViewGroup) mHorizontalScrollView.getChildAt(0)).getChildCount(); i++) {
                SideMenuCoverView coverKiosque = (SideMenuCoverView) ((ViewGroup) mHorizontalScrollView.getChildAt(0)).getChildAt(i);

                if (coverKiosque.getTag() != null) {
                    TWKiosquePublication item = (TWKiosquePublication) coverKiosque.getTag();

                    ContentPackagePublication pub = PublicationHelper.publicationForPublicationId(item.publicationId, getActivity());

                    // On reuse only the "new" badge is refreshed: it shows when the publication is
                    // not stored or is neither downloaded nor read.
                    coverKiosque.initBadge(pub == null || (!pub.getDownloaded() && !pub.getRead()));

                    kiosquePubListOld.add(item.toString());
                }
            }

            // if all items exists do not redraw kiosque, to prevent the image blinking
            kiosquePubListNew.removeAll(kiosquePubListOld);
            if (kiosquePubListNew.isEmpty()) {
                return;
            }
        }

        // Returning false leaves the scroll view's own touch handling in place.
        mHorizontalScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        // The row is hidden while rebuilding and stays hidden when the manager returns null.
        mHorizontalScrollView.removeAllViews();
        mHorizontalScrollView.setVisibility(View.GONE);

        if (kiosquePublications != null) {

            LinearLayout linearLayout = new LinearLayout(getActivity());
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            linearLayout.setGravity(Gravity.BOTTOM);
            for (final TWKiosquePublication item : kiosquePublications) {

                final ContentPackage cp = ContentPackageHelper.contentPackageForContentPackageId(item.contentPackageId, getActivity());
                final ContentPackagePublication pub = PublicationHelper.publicationForPublicationId(item.publicationId, getActivity());

                SideMenuCoverView coverView = new SideMenuCoverView(getActivity());
                // The thumbnail URL is built from the package id and thumbnail page id, both cast
                // to int, so values outside the int range would wrap; the badge rule is the same
                // as on reuse.
                coverView.init(
                        "",
                        CoverDownloadService.getCoverDownloadUrl(getContext(), (int)item.contentPackageId, (int)item.thumbnailPublicationPageId, false),
                        pub == null || (!pub.getDownloaded() && !pub.getRead()),
                        false);
                coverView.setTag(item);
                // Equal weights share any spare width evenly among the covers.
                coverView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                coverView.setOnClickListener((v) -> {
                    // Taps are refused with a toast while the application reports a download in
                    // progress.
                    if (((TWApplication)getActivity().getApplicationContext()).isDownloading()) {
                        TWToastUtil.showTWToast(getActivity(), R.string.downloading_in_progress);
                        return;
                    }

                    // Publication types are matched case-insensitively; a "main" item opens the
                    // special handler only for "Extra" packages when validation is BOTH, otherwise
                    // the regular handler. Other types do nothing on tap.
                    if (item.publicationType.equalsIgnoreCase("main")) {
                        if (TWAppManager.getHorsSerieValidation(getActivity()) == TWHorsSerieValidationEnum.BOTH
                                && cp.getContentPackageFormat() != null
                                && cp.getContentPackageFormat().equals("Extra")) {
                            ((SideMenuMainActivity) getActivity()).onSpecialContentPackageClicked(cp);
                        } else {
                            ((SideMenuMainActivity) getActivity()).onContentPackageClicked(cp, false, true);
                        }
                    } else if (item.publicationType.equalsIgnoreCase("supplement")) {
                        // Looked up again at tap time rather than using pub from build time, since
                        // the supplement may have been stored since the row was built.
                        ContentPackagePublication stored = PublicationHelper.publicationForPublicationId(item.publicationId, getActivity());
                        if (stored != null) {
                            ((SideMenuMainActivity) getActivity()).onOpenSupplementClicked(stored, true);
                        } else {
                            // The supplement is not stored locally yet, so only its publication
                            // list is downloaded. The callback refreshes the row, and the next tap
                            // finds the publication.
                            TWDownloadHelper downloadHelper = new TWDownloadHelper(getActivity());
                            // Only the publication callback is used; the other callbacks are left
                            // empty.
                            downloadHelper.setOnDownloadContentPackagePublicationListener(new TWOnDownloadContentPackagePublicationListener() {
                                @Override
                                public void onDownloadContentPackage(ContentPackage contentPackage, boolean showMessage) {

                                }

                                @Override
                                public void onRetrieveContentPackages(List<ContentPackage> contentPackageList) {

                                }

                                @Override
                                public void onContentPackageDownloaded() {

                                }

                                @Override
                                public void onError(String errorMessage) {

                                }

                                @Override
                                public void onDownloadContentPackagePublication(final ContentPackagePublication publication) {
                                    // The download callback may arrive off the UI thread, and
                                    // updateKiosque touches views, so it is posted to the UI
                                    // thread, unless the fragment has left its activity.
                                    if (getActivity() == null) return;
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (publication == null) {
                                                Log.w(TAG, "Failed to download supplement");
                                            } else {
                                                updateKiosque();
                                            }
                                        }
                                    });
                                }
                            });
                            // Downloads only the publication list of the supplement's content
                            // package, whose callback then rebuilds the row.
                            downloadHelper.downloadOnlyPublicationList((int) item.contentPackageId);
                        }
                    }
                });

                linearLayout.addView(coverView);
            }

            mHorizontalScrollView.addView(linearLayout);

            mHorizontalScrollView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Toggles the kiosque refresh indicator; it is skipped when the view was not found in the
     * layout.
     */
    private void showKiosqueUpdateProgressbar(boolean show) {
        if(mKiosqueUpdateProgressBar != null){
            if (show) {
                mKiosqueUpdateProgressBar.setVisibility(View.VISIBLE);
            } else {
                mKiosqueUpdateProgressBar.setVisibility(View.GONE);
            }
        }
    }

}
