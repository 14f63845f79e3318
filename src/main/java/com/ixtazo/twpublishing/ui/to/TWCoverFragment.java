/*
 * Builds the cover screen for one content package: it shows the package's cover thumbnail and a
 * bottom area that holds either a download button, a progress bar with status text, or a
 * paper/tablet reading-preference switch. The cover image is loaded with Picasso, then rescaled on
 * the view's message queue to fit inside its parent, using parent sizes cached on the first pass.
 * updateCover fills the header text according to app settings and device type, then notifies
 * mListener. The preference switch stores the chosen download mode's ordinal under
 * "UD_PREFERED_READER" and calls updateButton. showDownloadProgress and setPrefLayoutVisibility
 * together decide when the preference layout may appear.
 */
package com.ixtazo.twpublishing.ui.to;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWDownloadHelper;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.helper.TWDownloadFileManager;
import com.ixtazo.twpublishing.helper.UiHelper;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;

import java.io.File;

/**
 * Cover fragment class
 */
public class TWCoverFragment extends TWAbstractCoverFragment {
    private static final String TAG = "TWCoverFragment";
    private RelativeLayout mReaderHeaderBar;
    private ImageView mImgCover;
    private RelativeLayout mImgCoverParent;
    /**
     * Parent size captured by the first scaleImage call that finds both values still zero; if the
     * parent had not been laid out yet, both stay zero and are captured again on the next call.
     */
    private int mImgCoverParentHeight = 0;
    private int mImgCoverParentWidth = 0;
    private RelativeLayout mLayoutCoverBottomButtons;
    private TextView txtDownloadProgress;
    private ProgressBar mCoverDownloadProgressBar;
    private TextView txtCoverBarText;
    /**
     * Only onConfigurationChanged sets this, so a fragment first shown in landscape is treated as
     * portrait until the next configuration change.
     */
    private boolean isPortrait = true;

    private RelativeLayout mPrefLayout;

    @Override
    public void showReadButton(boolean showReadButton) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null root returns an unattached view, so layout parameters declared on
        // the XML root are not applied here.
        RelativeLayout cover = (RelativeLayout) inflater.inflate(R.layout.layout_nextgen_cover, null);
        mPrefLayout = cover.findViewById(R.id.prefLayout);
        // The preference layout starts hidden; showDownloadProgress(false) is what can show it
        // later.
        setPrefLayoutVisibility(false);
        mImgCover = cover.findViewById(R.id.imgCover);

        mImgCoverParent = cover.findViewById(R.id.imgCoverParent);

        mReaderHeaderBar = cover.findViewById(R.id.readerHeaderBar);
        mLayoutCoverBottomButtons = cover.findViewById(R.id.layoutCoverBottom);

        txtDownloadProgress = cover.findViewById(R.id.txtDownloadProgress);
        // Preference button
        Button btnPref = cover.findViewById(R.id.btnPref);
        btnPref.setOnClickListener(prefClickListener);

        mCoverDownloadButton = cover.findViewById(R.id.coverDownloadButton);
        mCoverDownloadButton.setOnClickListener(downloadClickListener);
        mCoverDownloadProgressBar = cover.findViewById(R.id.coverDownloadProgressBar);

        txtCoverBarText = cover.findViewById(R.id.txtCoverBarText);
        // Widens the tappable area to the right of the header text by 300, as computed by
        // UiHelper, so the narrow label is easier to hit.
        UiHelper.extendTouchAreaToRight(cover, txtCoverBarText, 300);
        // Both the header text and the dropdown icon open the region settings; the cast assumes
        // the host activity is a SideMenuMainActivity and throws ClassCastException otherwise.
        if (TWAppManager.isRegioDropdownAvailableOnCover(getActivity())) {
            txtCoverBarText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((SideMenuMainActivity) getActivity()).openRegioSettings();
                }
            });
            ImageView regioDropdownIcon = cover.findViewById(R.id.kiosqueRegioDropdownIcon);
            // The dropdown icon is checked for null because the inflated layout may not contain
            // it.
            if (regioDropdownIcon != null) {
                regioDropdownIcon.setVisibility(View.VISIBLE);
                UiHelper.extendTouchAreaToRight((View) regioDropdownIcon.getParent(), regioDropdownIcon, 300);
                regioDropdownIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((SideMenuMainActivity) getActivity()).openRegioSettings();
                    }
                });
            }

        }

        // On phones, or when the tablet reading mode is unavailable, the header bar is always
        // visible and the preference layout is hidden again.
        if (!TWAppManager.isTabletAvailable(getActivity())
                || !TWUtils.isTablet(getActivity())) {
            setPrefLayoutVisibility(false);
            mReaderHeaderBar.setVisibility(View.VISIBLE);
        }
        return cover;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The switch state is synced from preferences before the cover image is reloaded, so the
        // buttons reflect the stored mode when the screen returns.
        updatePrefReaderVersion();
        updateCoverImage();
    }

    /**
     * Orientation is read from the fragment's current resources rather than newConfig; any
     * orientation other than landscape counts as portrait, and both branches reload the image so
     * scaleImage uses the new value.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            isPortrait = false;
            updateCoverImage();
        } else {
            isPortrait = true;
            updateCoverImage();
        }
    }

    @Override
    protected void updateCover() {
        // Returns early when the fragment is detached, because every later step needs the
        // activity.
        if (getActivity() == null) {
            return;
        }
        showCoverButtons();
        updateCoverImage();
        // The progress bar is shown exactly when the download button is not meant to be shown.
        showDownloadProgress(!mShowDownloadButton);
        // Header text priority: custom text wins; otherwise tablets get "region name - publication
        // date" and phones get the package name, each only if its setting is on. If no branch
        // matches, the existing text is kept.
        if (TWAppManager.useCustomCoverText(getActivity()) && txtCoverBarText != null) {
            txtCoverBarText.setText(getString(R.string.custom_cover_header_text));
        } else if (txtCoverBarText != null && TWAppManager.tabletCoverShowHeaderText(getActivity()) && TWUtils.isTablet(getActivity())) {
            // The package returned here is dereferenced without a null check, so the id must
            // resolve to a stored package.
            ContentPackage contentPackage = ContentPackageHelper.contentPackageForContentPackageId(mContentPackageId, getActivity());
            String pubDate = ContentPackageHelper.getFormattedPublicationDate(getActivity(), contentPackage.getContentPackagePublicationDate(), false);
            txtCoverBarText.setText(TWPreferencesHelper.getRegioName(getActivity()) + " - " + pubDate);
            if (mReaderHeaderBar != null) {
                mReaderHeaderBar.setVisibility(View.VISIBLE);
            }
        } else if (txtCoverBarText != null && TWAppManager.phoneCoverShowHeaderText(getActivity()) && !TWUtils.isTablet(getActivity())) {
            ContentPackage contentPackage = ContentPackageHelper.contentPackageForContentPackageId(mContentPackageId, getActivity());
            txtCoverBarText.setText(contentPackage.getContentPackageName());
        }
        // The listener is called last so the receiver sees the buttons, image and header already
        // updated.
        if (mListener != null) {
            mListener.onCoverReady();
        }
    }

    /**
     * Same steps as updateCover(), except that enablePrefLayer is passed on to the listener's
     * onCoverReady.
     */
    @Override
    protected void updateCover(boolean enablePrefLayer) {
        if (getActivity() == null) {
            return;
        }
        showCoverButtons();
        updateCoverImage();
        showDownloadProgress(!mShowDownloadButton);
        if (TWAppManager.useCustomCoverText(getActivity()) && txtCoverBarText != null) {
            txtCoverBarText.setText(getString(R.string.custom_cover_header_text));
        } else if (txtCoverBarText != null && TWAppManager.tabletCoverShowHeaderText(getActivity()) && TWUtils.isTablet(getActivity())) {
            ContentPackage contentPackage = ContentPackageHelper.contentPackageForContentPackageId(mContentPackageId, getActivity());
            String pubDate = ContentPackageHelper.getFormattedPublicationDate(getActivity(), contentPackage.getContentPackagePublicationDate(), false);
            txtCoverBarText.setText(TWPreferencesHelper.getRegioName(getActivity()) + " - " + pubDate);
            if (mReaderHeaderBar != null) {
                mReaderHeaderBar.setVisibility(View.VISIBLE);
            }
        } else if (txtCoverBarText != null && TWAppManager.phoneCoverShowHeaderText(getActivity()) && !TWUtils.isTablet(getActivity())) {
            ContentPackage contentPackage = ContentPackageHelper.contentPackageForContentPackageId(mContentPackageId, getActivity());
            txtCoverBarText.setText(contentPackage.getContentPackageName());
        }
        if (mListener != null) {
            mListener.onCoverReady(enablePrefLayer);
        }
    }


    private void updateCoverImage() {
        // If the thumbnail file cannot be resolved (null), the image view is left as it is.
        File coverFile = TWDownloadFileManager.getContentPackageCoverThumbPathWithID(mContentPackageId, getActivity());
        if (coverFile != null) {
            Picasso.with(getActivity()).load(coverFile);
            if (mImgCover != null) {
                // On success, scaling is posted to the view's queue so it runs after the loaded
                // drawable has gone through layout and the view has a nonzero size.
                Picasso.with(getActivity())
                        .load(coverFile)
                        .into(mImgCover, new Callback() {
                            @Override
                            public void onSuccess() {
                                mImgCover.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scaleImage(mImgCover);
                                        if (mImgCover != null) {
                                            if (!TWUtils.isTablet(getActivity())) {
                                                mImgCover.setBackgroundResource(R.drawable.background_border);
                                            }
                                        }
                                    }
                                });
                                // The activity is checked because the callback can arrive after
                                // the fragment has detached; on phones the parent gets either a
                                // shadow or a border background, depending on the app setting.
                                if (getActivity() != null && !TWUtils.isTablet(getActivity())) {
                                    if (mImgCoverParent != null) {
                                        if (TWAppManager.addShadownToHomeCover(getActivity())) {
                                            mImgCoverParent.setBackgroundResource(R.drawable.shadow_black);
                                        } else {
                                            mImgCoverParent.setBackgroundResource(R.drawable.phone_cover_border);
                                        }
                                    }
                                }
                            }

                            // Load errors are ignored, so the view keeps its previous image.
                            @Override
                            public void onError() {

                            }
                        });
            }
        }
    }

    // Scale the cover image so that it fits inside its parent layout.
    private void scaleImage(ImageView view) {
        // The cached size is reused later to undo parent growth, for example after rotation.
        if ((mImgCoverParentHeight == 0) && (mImgCoverParentWidth == 0)) {
            mImgCoverParentHeight = mImgCoverParent.getHeight();
            mImgCoverParentWidth = mImgCoverParent.getWidth();
        }
        // Get bitmap from the the ImageView.
        Bitmap bitmap = null;
        Drawable drawing = view.getDrawable();
        if (drawing == null) {
            return;
        }

        // The cast throws ClassCastException if the view holds a drawable that is not a
        // BitmapDrawable.
        bitmap = ((BitmapDrawable) drawing).getBitmap();

        // Get current dimensions AND the desired bounding box
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // Skips scaling while the view has not been laid out.
        if ((view.getHeight() == 0) || (view.getWidth() == 0)) {
            return;
        }
        int bounding_height = mImgCoverParent.getHeight();
        int bounding_width = mImgCoverParent.getWidth();
        // In portrait, if the parent has grown wider than the cached width, the cached size is
        // used instead. In landscape, the cached size is used swapped: with 600 wide by 900 high
        // cached and a parent of 1000 by 500, the width 1000 exceeds 900, so the bounds become 900
        // wide by 600 high.
        if (isPortrait) {
            if (bounding_width > mImgCoverParentWidth) {
                bounding_height = mImgCoverParentHeight;
                bounding_width = mImgCoverParentWidth;
            }
        } else {
            if (bounding_width > mImgCoverParentHeight) {
                bounding_height = mImgCoverParentWidth;
                bounding_width = mImgCoverParentHeight;
            }
        }
        // Determine how much to scale: the dimension requiring less scaling is
        // closer to the its side. This way the image always stays inside your
        // bounding box AND either x/y axis touches it.
        float xScale = ((float) bounding_width) / width;
        float yScale = ((float) bounding_height) / height;
        // Taking the smaller factor keeps the whole image inside the bounds. Example: bounds 600
        // by 900 and image 300 by 400 give xScale 2 and yScale 2.25, so the scale is 2 and the
        // result is 600 by 800.
        float scale = (xScale <= yScale) ? xScale : yScale;

        // Create a matrix for the scaling and add the scaling data
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);

        // Create a new bitmap and convert it to a format understood by the
        // ImageView
        Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        width = scaledBitmap.getWidth();
        height = scaledBitmap.getHeight();
        BitmapDrawable result = new BitmapDrawable(scaledBitmap);

        // Apply the scaled bitmap
        view.setImageDrawable(result);

        // FIT_CENTER centers the prescaled bitmap and shrinks it further only if the view is
        // smaller than the bounds used.
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    // Click listener for the reading preference switch
    private final View.OnClickListener prefClickListener = new View.OnClickListener() {

        // Selected means paper (PDF) mode. Each click flips the state, swaps the two label colors
        // and stores the matching mode's ordinal, so reordering the DownloadMode enum would change
        // what stored values mean.
        public void onClick(View v) {
            TextView txtSwitchTablet = mPrefLayout.findViewById(R.id.txtSwitchTablet);
            TextView txtSwitchPaper = mPrefLayout.findViewById(R.id.txtSwitchPaper);
            if (v.isSelected()) {
                v.setSelected(false);
                txtSwitchTablet.setTextColor(getResources().getColor(R.color.switch_active_color));
                txtSwitchPaper.setTextColor(getResources().getColor(R.color.switch_inactive_color));
                TWPreferencesHelper.saveIntValue(getActivity(), TWDownloadHelper.DownloadMode.DownloadModeTabletOptimized.ordinal(), "UD_PREFERED_READER");
            } else {
                v.setSelected(true);
                txtSwitchPaper.setTextColor(getResources().getColor(R.color.switch_active_color));
                txtSwitchTablet.setTextColor(getResources().getColor(R.color.switch_inactive_color));
                TWPreferencesHelper.saveIntValue(getActivity(),
                        TWDownloadHelper.DownloadMode.DownloadModePDF.ordinal(),
                        "UD_PREFERED_READER");
            }
            // Refreshes the main button so it matches the newly stored reading mode.
            updateButton();
        }
    };

    /**
     * show true hides the download button and preference layout and shows the progress bar and
     * status text; show false does the reverse.
     */
    public void showDownloadProgress(boolean show) {
        Log.e(TAG, "showDownloadProgress " + show);
        if (mCoverDownloadProgressBar != null) {
            mCoverDownloadProgressBar.setVisibility(show == true ? View.VISIBLE : View.GONE);
        }
        setPrefLayoutVisibility(!show);
        if (mCoverDownloadButton != null) {
            mCoverDownloadButton.setVisibility(show == true ? View.GONE : View.VISIBLE);
        }
        if (txtDownloadProgress != null) {
            txtDownloadProgress.setVisibility(show == true ? View.VISIBLE : View.GONE);
        }

        // When hiding progress, the bar and text are reset so a later download starts from 0 with
        // empty text.
        if (!show) {
            if (mCoverDownloadProgressBar != null) {
                mCoverDownloadProgressBar.setProgress(0);
            }
            if (txtDownloadProgress != null) {
                txtDownloadProgress.setText("");
            }
            updateButton();
        }

        // Without tablet mode there is nothing to choose, so the preference layout stays hidden
        // whatever show says.
        if (!TWAppManager.isTabletAvailable(getActivity())) {
            setPrefLayoutVisibility(false);
        }
    }

    @Override
    public void setDownloadButtonState(String state) {
    }

    /**
     * The views are used without null checks, so this must only be called after onCreateView. A
     * null stateStr keeps the previous status text.
     */
    public void updateDownloadProgress(int progress, String stateStr) {
        mCoverDownloadProgressBar.setProgress(progress);
        if (stateStr != null) {
            txtDownloadProgress.setText(stateStr);
        }
    }

    /**
     * Requires mPrefLayout, so it can only run after onCreateView. When tablet mode is
     * unavailable, PDF mode is written to preferences so the stored choice always names an
     * available mode.
     */
    private void updatePrefReaderVersion() {
        Button btnPref = mPrefLayout.findViewById(R.id.btnPref);
        TextView txtSwitchPaper = mPrefLayout.findViewById(R.id.txtSwitchPaper);
        TextView txtSwitchTablet = mPrefLayout.findViewById(R.id.txtSwitchTablet);
        if (TWAppManager.isTabletAvailable(getActivity())) {
            boolean active = false;
            TWDownloadHelper.DownloadMode mode = TWPreferencesHelper.getPreferredReaderVersion(getActivity());
            // Any stored mode other than PDF leaves the switch unselected, which shows
            // tablet-optimized as active.
            if (mode == TWDownloadHelper.DownloadMode.DownloadModePDF) {
                active = true;
            }

            btnPref.setSelected(active);
            Resources resources = getResources();
            txtSwitchPaper.setTextColor(active ? resources.getColor(R.color.switch_active_color) : resources.getColor(R.color.switch_inactive_color));
            txtSwitchTablet.setTextColor(active ? getResources().getColor(R.color.switch_inactive_color) : getResources().getColor(R.color.switch_active_color));
        } else {
            TWPreferencesHelper.saveIntValue(getActivity(),
                    TWDownloadHelper.DownloadMode.DownloadModePDF.ordinal(),
                    "UD_PREFERED_READER");
        }
        updateButton();
    }

    private void showCoverButtons() {
        if (mLayoutCoverBottomButtons != null) {
            mLayoutCoverBottomButtons.setVisibility(View.VISIBLE);
        }
    }

    /**
     * INVISIBLE keeps the bottom area's space in the layout, whereas GONE would let other views
     * move into it.
     */
    public void hideCoverButtons() {
        if (mLayoutCoverBottomButtons != null) {
            mLayoutCoverBottomButtons.setVisibility(View.INVISIBLE);
        }
    }

    //Pref layout is only visible if cover reading prefs are enabled for the current device type
    private void setPrefLayoutVisibility(boolean show) {
        // Does nothing before onCreateView; a request to show is honored only when cover reading
        // preferences are enabled for the current device type.
        if (mPrefLayout != null) {
            // Cover reading prefs activated for this device type?
            if ((!TWUtils.isTablet(getActivity()) && TWAppManager.isShowCoverReadingPreferenceEnabledOnPhone(getActivity()))
                    || (TWUtils.isTablet(getActivity()) && TWAppManager.isShowCoverReadingPreferenceEnabledOnTablet(getActivity()))) {
                if (show) {
                    mPrefLayout.setVisibility(View.VISIBLE);
                } else {
                    mPrefLayout.setVisibility(View.GONE);
                }
            } else {
                mPrefLayout.setVisibility(View.GONE);
            }
        }
    }

}
