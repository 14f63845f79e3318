package com.ixtazo.twpublishing.ui.to;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWDownloadHelper;
import com.ixtazo.twpublishing.api.TWDownloadInitializerHelper;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWToastUtil;

/**
 * The home screen's cover of an edition, with its download or read button.
 * <p/>
 * The button reads or downloads the edition's main publication in the preferred reader mode (the
 * replica when the edition has none in that mode); a finished download opens the reader.
 */
public abstract class TWAbstractCoverFragment extends Fragment {

    private static final String TAG = "TWAbstractCoverFragment";

    public interface CoverListener {
        void onCoverReady();

        void onCoverReady(boolean enablePrefLayer);
    }

    protected Button mCoverDownloadButton;
    /**
     * False while a download started from the cover runs, so a cover update keeps the progress.
     */
    protected boolean mShowDownloadButton = true;
    protected int mContentPackageId;
    protected CoverListener mListener;

    protected final View.OnClickListener downloadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            FragmentActivity activity = getActivity();
            if (activity == null || mContentPackageId == 0) {
                return;
            }
            TWDownloadHelper.DownloadMode mode = readerMode();
            final ContentPackagePublication publication = ContentPackageHelper.mainPublicationForContentPackage(mContentPackageId, mode, activity);
            if (publication == null) {
                Log.w(TAG, "No main publication for " + mContentPackageId);
                return;
            }
            if (publication.getDownloaded()) {
                ((SideMenuMainActivity) activity).openReader(publication, mode, 0);
            } else if (((TWApplication) activity.getApplicationContext()).isDownloading()) {
                TWToastUtil.showTWToast(activity, R.string.downloading_only1);
            } else {
                download(publication, mode);
            }
        }
    };

    /**
     * Takes the host activity as listener when it is one.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof CoverListener) {
            mListener = (CoverListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * A view made again (after the reader closes) shows the edition set before.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mContentPackageId != 0) {
            updateCover();
        }
    }

    public void setContentPackageId(int contentPackageId) {
        mContentPackageId = contentPackageId;
        if (getView() != null) {
            updateCover();
        }
    }

    public abstract void showReadButton(boolean showReadButton);

    protected abstract void updateCover();

    protected abstract void updateCover(boolean enablePrefLayer);

    public abstract void showDownloadProgress(boolean show);

    public abstract void setDownloadButtonState(String state);

    public abstract void updateDownloadProgress(int progress, String stateStr);

    public abstract void hideCoverButtons();

    /**
     * Read when the publication the button opens is downloaded, else download.
     */
    protected void updateButton() {
        if (mCoverDownloadButton == null || getActivity() == null) {
            return;
        }
        ContentPackagePublication publication = ContentPackageHelper.mainPublicationForContentPackage(mContentPackageId, readerMode(), getActivity());
        boolean downloaded = publication != null && publication.getDownloaded();
        mCoverDownloadButton.setText(downloaded ? R.string.read : R.string.download);
    }

    /**
     * The preferred reader mode, or the replica when the edition has no publication in it.
     */
    private TWDownloadHelper.DownloadMode readerMode() {
        TWDownloadHelper.DownloadMode mode = TWPreferencesHelper.getPreferredReaderVersion(getActivity());
        if (!ContentPackageHelper.isPublicationAvailable(mContentPackageId, mode, getActivity())) {
            mode = TWDownloadHelper.DownloadMode.DownloadModePDF;
        }
        return mode;
    }

    /**
     * Asks the server for the right to download, then downloads with the cover's progress and
     * opens the reader; a refusal opens the paywall.
     */
    private void download(final ContentPackagePublication publication, final TWDownloadHelper.DownloadMode mode) {
        final Context context = getActivity().getApplicationContext();
        mShowDownloadButton = false;
        showDownloadProgress(true);
        TWDownloadInitializerHelper initializer = new TWDownloadInitializerHelper(context, mContentPackageId);
        initializer.setOnDownloadInitializerListener(new TWDownloadInitializerHelper.onDownloadInitializerHelperListener() {
            @Override
            public void onInitializerDidSucceed() {
                TWDownloadHelper.getInstance(context).startDownloadPublication(publication, downloadListener(publication, mode));
            }

            @Override
            public void onApiException(TWApiException exception) {
                downloadEnded();
                if (isAdded()) {
                    ((SideMenuMainActivity) getActivity()).downloadFailed(publication, exception);
                }
            }
        });
        initializer.prepareDownload();
    }

    private TWDownloadHelper.onDownloadHelperListener downloadListener(final ContentPackagePublication publication,
                                                                       final TWDownloadHelper.DownloadMode mode) {
        return new TWDownloadHelper.onDownloadHelperListener<TWAbstractCoverFragment>(this) {
            @Override
            public void onDownloadProgress(float progress, int downloadedFiles, String message) {
                if (mOwner.isAdded() && mOwner.getView() != null) {
                    mOwner.updateDownloadProgress((int) progress, message);
                }
            }

            @Override
            public void onDownloadFailed(TWApiException exception) {
                mOwner.downloadEnded();
                if (mOwner.isAdded()) {
                    ((SideMenuMainActivity) mOwner.getActivity()).downloadFailed(publication, exception);
                }
            }

            @Override
            public void onDownloadCompleted() {
                mOwner.downloadEnded();
                if (mOwner.isAdded()) {
                    ((SideMenuMainActivity) mOwner.getActivity()).openReader(publication, mode, 0);
                }
            }
        };
    }

    /**
     * Back to the button, with its label for the new state.
     */
    private void downloadEnded() {
        mShowDownloadButton = true;
        if (isAdded() && getView() != null) {
            showDownloadProgress(false);
            updateButton();
        }
    }
}
