/*
 * Shows a dialog with a cover image, a name and action buttons for either a content package or a
 * single publication, and routes the user's choice to one of three paths. A package-only selection
 * is handed to the NewEditionListener, a special edition is bought through
 * TWDayInAppPurchaseHelper, and a publication is downloaded by running TWDownloadInitializerHelper
 * first and then TWDownloadHelper, with progress shown in the dialog. newInstance packs the
 * choices into the arguments Bundle, and onCreateView reads them back to style the dialog and wire
 * the buttons. The listener, the mReaderOpened flag and the application-wide downloading flag on
 * TWApplication are shared across these callbacks, so the dialog's state depends on which of them
 * has already fired.
 */
package com.ixtazo.twpublishing.ui;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.androidquery.AQuery;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWDownloadHelper;
import com.ixtazo.twpublishing.api.TWDownloadInitializerHelper;
import com.ixtazo.twpublishing.api.TWLoginHelper;
import com.ixtazo.twpublishing.billing.TWDayInAppPurchaseHelper;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.helper.PublicationHelper;
import com.ixtazo.twpublishing.helper.TWDownloadFileManager;
import com.ixtazo.twpublishing.ui.to.SideMenuMainActivity;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWToastUtil;
import com.ixtazo.twpublishing.utils.TWUtils;
import com.ixtazo.twpublishing.utils.Typefaces;

import java.io.File;
import java.util.Objects;

/**
 * DialogFragment used to trigger the "read" and "download" buttons.
 * The {@link #newInstance(int, int, String, boolean, boolean, boolean, boolean)} is called to instantiate the
 * Download edition fragment.
 * NOTE: the different listeners are implement and given to the layout components.
 */
public class TWDownloadEditionDialogFragment extends DialogFragment {

    protected final static String TAG = TWDownloadEditionDialogFragment.class.getSimpleName();
    /**
     * Keys of the arguments Bundle; newInstance writes them and onCreateView reads them, so both
     * sides must use the same constant.
     */
    private static final String CONTENT_PACKAGE_ID = "contentPackageId";
    private static final String PUBLICATION_ID = "publicationId";
    private static final String DIALOG_TITLE = "dialogTitle";
    private static final String IS_NEW_EDITION = "isNewEdition";
    private static final String IS_SPECIAL_EDITION = "isSpecialEdition";
    private static final String AUTO_START_DOWNLOAD = "autoStartDownload";
    private static final String SHOW_READ_BUTTON = "showReadButton";

    /**
     * Stays null until setNewEditionListener is called; every use checks for null, so without it,
     * opening, reader and purchase callbacks are silently dropped.
     */
    private NewEditionListener mListener;
    private ImageView mCoverImage;
    private Button mDownloadButton;
    private Button mSpecialButton;
    private Button mCancelButton;

    private TextView mProgressTextView;
    private ProgressBar mDownloadProgress;
    private TextView mNameTextView;
    private TextView mDialogHeaderTextView;
    /**
     * Set once the replica reader has been opened, so later progress callbacks at or above 100 do
     * not open it a second time.
     */
    private boolean mReaderOpened;
    private LinearLayout mMainLayout;
    private RelativeLayout mSpinnerLayout;

    /**
     * Created by buySpecial on each purchase attempt; onDestroy shuts it down if one exists.
     */
    private TWDayInAppPurchaseHelper mHelper;

    public TWDownloadEditionDialogFragment() {
    }

    /**
     * Instantiate the Download edition fragment.
     * @param contentPackageId ID of the selected content package
     * @param publicationId ID of the selected publication
     * @param isNewEdition Boolean indicating if the new edition view has to be displayed
     * @return The instance of the fragment
     */
    public static TWDownloadEditionDialogFragment newInstance(final int contentPackageId, final int publicationId, final String dialogTitle, boolean isNewEdition, boolean isSpecialEdition, boolean autoStartDownload, boolean showReadButton) {
        // Values go through the arguments Bundle rather than fields so that Android restores them
        // when it recreates the fragment.
        Bundle args = new Bundle();
        args.putInt(CONTENT_PACKAGE_ID, contentPackageId);
        args.putInt(PUBLICATION_ID, publicationId);
        args.putBoolean(IS_NEW_EDITION, isNewEdition);
        args.putString(DIALOG_TITLE, dialogTitle);
        args.putBoolean(AUTO_START_DOWNLOAD, autoStartDownload);
        args.putBoolean(SHOW_READ_BUTTON, showReadButton);
        args.putBoolean(IS_SPECIAL_EDITION, isSpecialEdition);
        TWDownloadEditionDialogFragment fragment = new TWDownloadEditionDialogFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Removes the window title bar; the layout's own header text view takes its place.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        final int contentPackageId = getArguments().getInt(CONTENT_PACKAGE_ID);
        final int publicationId = getArguments().getInt(PUBLICATION_ID);
        final boolean autoStartDownload = getArguments().getBoolean(AUTO_START_DOWNLOAD);
        final boolean isSpecialEdition = getArguments().getBoolean(IS_SPECIAL_EDITION);
        final boolean showReadButton= getArguments().getBoolean(SHOW_READ_BUTTON);
        final String dialogTitle = getArguments().getString(DIALOG_TITLE);
        // Captured by the click listeners below, so the buttons act on the package resolved when
        // the view was created.
        final ContentPackage contentPackage = ContentPackageHelper.contentPackageForContentPackageId(contentPackageId, getActivity());
        View view = inflater.inflate(R.layout.new_edition_dialog, container);

        mCoverImage  = view.findViewById(R.id.image_cover);
        mMainLayout = view.findViewById(R.id.layout_main);
        mNameTextView  = view.findViewById(R.id.text_name);
        mCancelButton = view.findViewById(R.id.button_cancel);
        mSpecialButton = view.findViewById(R.id.button_special);

        mSpecialButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                buySpecial(contentPackage);
            }
        });

        mDownloadButton = view.findViewById(R.id.button_download);
        // Only the label depends on showReadButton; the click always goes to download(), which
        // picks its action from the two IDs.
        mDownloadButton.setText(getString(showReadButton ? R.string.read : R.string.download));
        // Special editions replace the download button with the purchase button made visible a few
        // lines further down.
        mDownloadButton.setVisibility(isSpecialEdition ? View.GONE : View.VISIBLE);
        mDownloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                download(contentPackage, contentPackageId, publicationId);
            }
        });

        mSpinnerLayout = view.findViewById(R.id.layout_spinner);

        mProgressTextView  = view.findViewById(R.id.text_progress);
        mProgressTextView.setVisibility(View.GONE);
        mDownloadProgress  = view.findViewById(R.id.progress_download);
        mDownloadProgress.setVisibility(View.GONE);
        mDialogHeaderTextView  = view.findViewById(R.id.text_header);
        mDialogHeaderTextView.setText((dialogTitle == null ? "" : dialogTitle));
        // Cancellable until startDownload locks the dialog; onDownloadFailed unlocks it again.
        getDialog().setCancelable(true);

        mCancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                getDialog().cancel();
            }
        });


        // True only for a package whose format string starts with "Extra" and no publication: a
        // format of "ExtraDaily" with publicationId 0 gives true, but the same format with
        // publicationId 5 gives false.
        boolean isExtraEdition = contentPackage != null && contentPackage.getContentPackageFormat() != null && contentPackage.getContentPackageFormat().startsWith("Extra") && publicationId == 0;

        mSpecialButton.setVisibility(isSpecialEdition ? View.VISIBLE : View.GONE);

        // The branches exclude each other, and the special flag takes priority over the extra
        // styling: a package that is both gets the special branch.
        if(isExtraEdition && !isSpecialEdition){
            // Extra Edition
            mDialogHeaderTextView.setText(R.string.extra_edition);
            mDialogHeaderTextView.setTextColor(getResources().getColor(R.color.extra_edition_text_color));
            mDialogHeaderTextView.setTypeface(Typefaces.get(getActivity(), "fonts/MonitorConPro-Normal.otf"));
            mNameTextView.setTypeface(Typefaces.get(getActivity(), "fonts/MonitorConPro-Bold.otf"));
            mMainLayout.setBackgroundColor(getResources().getColor(R.color.extra_edition_background_color));
            mNameTextView.setTextColor(getResources().getColor(R.color.extra_edition_text_color));
            mDialogHeaderTextView.setBackgroundColor(getResources().getColor(R.color.extra_edition_background_color));
            mDownloadButton.setTypeface(Typefaces.get(getActivity(), "fonts/MonitorConPro-Bold.otf"));
            mDownloadButton.setBackgroundResource(R.drawable.button_reader_download_background);
            mDownloadButton.setTextColor(getResources().getColor(R.color.downloadbutton_text_color));
        } else if(isSpecialEdition){
            // Special Edition
            mNameTextView.setVisibility(View.INVISIBLE);
            // The price string is parsed and shown with two decimals, e.g. "1.5" becomes "1.50".
            // Depending on TWAppManager, the currency symbol goes before or after it, and
            // Html.fromHtml renders any markup in the symbol.
            if(!Objects.isNull(contentPackage.getContentPackagePrice())){
                final float priceSpecialEdition = Float.parseFloat(contentPackage.getContentPackagePrice());
                mSpecialButton.setTypeface(Typefaces.get(getActivity(), getResources().getString(R.string.default_font)));
                mSpecialButton.setText(Html.fromHtml(TWAppManager.hasEuroSignBeforePrice(getActivity()) ?
                        TWAppManager.getBeforeCurrencySymbol(getActivity()) + String.format("%.2f", priceSpecialEdition) :
                        String.format("%.2f", priceSpecialEdition) + TWAppManager.getAfterCurrencySymbol(getActivity())));
            }
        } else{
            // Normal Edition
            mMainLayout.setBackgroundColor(Color.WHITE);
            mNameTextView.setTextColor(Color.BLACK);
            mDialogHeaderTextView.setBackgroundColor(Color.BLACK);
            mDownloadButton.setBackgroundResource(R.drawable.button_edition_dialog_download_background);
            mDownloadButton.setTextColor(Color.WHITE);
        }

        AQuery aq = new AQuery(getActivity());

        // On phones the image view's current width is passed to AQuery as the target width; on
        // tablets the width stays 0 and the view's layout size is doubled instead, e.g. 100x150
        // becomes 200x300.
        int resizeWidth = 0;
        if (TWUtils.isTablet(getActivity()) == false && mCoverImage != null) {
            resizeWidth = mCoverImage.getWidth();
        }
        else {
            ViewGroup.LayoutParams layoutParams = mCoverImage.getLayoutParams();
            layoutParams.height *= 2;
            layoutParams.width *= 2;

            mCoverImage.setLayoutParams(layoutParams);
        }

        // Package-only selections load the cover from a local thumbnail file; publications load it
        // from a URL with AQuery's memory and file caching both enabled.
        if (contentPackageId != 0 && publicationId == 0) {
            File cpCover = TWDownloadFileManager.getContentPackageCoverThumbPathWithID(contentPackageId, getActivity());
            aq.id(mCoverImage).image(cpCover, resizeWidth);
            mNameTextView.setText(contentPackage.getContentPackageName());
        }
        else if (publicationId != 0) {
            ContentPackagePublication publication = PublicationHelper.publicationForPublicationId(publicationId, getActivity());
            mNameTextView.setText(publication.getPublicationName());
            String coverURLString = PublicationHelper.getThumbnailUrlForPublication(publication, getActivity());
            aq.id(mCoverImage).image(coverURLString, true, true, resizeWidth, 0);
        }

        // Auto-start goes straight to startDownload, skipping the login and download-ID check in
        // download(); startDownload returns at once when publicationId is 0.
        if (autoStartDownload) startDownload(publicationId);

        // Applied last so that it overrides the name visibility set by the edition branches above.
        if (TWAppManager.hideCPNameInDownloadEditionScreen(getActivity())) {
            mNameTextView.setVisibility(View.INVISIBLE);
        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // mHelper exists only if buySpecial got past its network check; shutting it down ties the
        // purchase helper's lifetime to the dialog.
        if(mHelper != null){
            mHelper.shutDown();
        }
    }

    /**
     * Called when a user tries to buy a special edition
     * @param cp the selected special edition
     */
    public void buySpecial(final ContentPackage cp) {
        // Returning before the helper is built means an offline tap creates nothing that onDestroy
        // would have to shut down.
        if(!TWUtils.haveNetworkConnection((getActivity())))
        {
            TWToastUtil.showTWToast(getActivity(), R.string.no_internet);
            return;
        }

        mHelper = new TWDayInAppPurchaseHelper(getActivity());
        mHelper.setOnPurchaseDayProductListener(new TWDayInAppPurchaseHelper.onPurchaseDayProductListener() {
            @Override
            public void onShowLoading(boolean isLoading) {
                Log.d(TAG,"SHOW LOADING!");
                mSpinnerLayout.setVisibility(isLoading?View.GONE:View.VISIBLE);
                mSpinnerLayout.setVisibility(isLoading?View.VISIBLE:View.GONE);
            }

            @Override
            public void onInAppPurchaseSuccess(ContentPackage cp) {
                Log.d(TAG,"onInAppPurchaseSuccess "+cp);
                // The dialog is dismissed before the listener hears of the purchase, so the
                // listener acts with the dialog already gone.
                dismiss();
                if(mListener != null){
                    mListener.onInAppPurchaseSuccess(cp);
                }
            }
        });
        mHelper.purchaseDayContentPackage(cp);
    }

    /**
     * Called when a user clicks either the "read" or the "download" button.
     * @param cp the selected content package
     * @param contentPackageId ID of the selected content package
     * @param publicationId ID of the selected publication
     */
    public void download(final ContentPackage cp, int contentPackageId, int publicationId) {
        // A package without a publication is never downloaded here; the listener is only asked to
        // open it.
        if (contentPackageId != 0 && publicationId == 0) {
            if (mListener != null) mListener.onOpenContentPackage(contentPackageId);
        }
        else {
            Log.e(TAG, "download start!");

            // Without a login or a download id, go through the download initializer first.
            if(!TWLoginHelper.isLoggedIn(getActivity()) || TWPreferencesHelper.getDownloadID(getActivity()).equals("0")){
                // The publication is looked up only to pass its content package ID to the
                // initializer. On success, the application-wide downloading flag and package ID
                // are cleared, because startDownload refuses to start while that flag is true.
                final ContentPackagePublication pub = PublicationHelper.publicationForPublicationId(publicationId, getActivity());
                TWDownloadInitializerHelper downloadInitializerHelper = new TWDownloadInitializerHelper(getActivity(), (int) pub.getContentPackageID());
                downloadInitializerHelper.setOnDownloadInitializerListener(new TWDownloadInitializerHelper.onDownloadInitializerHelperListener() {
                    @Override
                    public void onInitializerDidSucceed() {
                        ((TWApplication)getActivity().getApplicationContext()).setDownloading(false);
                        ((TWApplication)getActivity().getApplicationContext()).setContentPackageIdDownloading(0);
                        startDownload(publicationId);
                    }

                    @Override
                    public void onApiException(TWApiException e) {

                        if (e != null) {
                            // The exact message "download refused" sends the user to the paywall,
                            // which relies on the host activity being a SideMenuMainActivity. Any
                            // other message is shown as a toast, and a null exception gives the
                            // generic failure toast.
                            if (e.getMessage().equals("download refused")) {
                                ((SideMenuMainActivity) getActivity()).openPayWallForPublication(pub);
                            }else{
                                TWToastUtil.showTWToast(getActivity(), e.getMessage());
                            }
                        }else{
                            TWToastUtil.showTWToast(getActivity(), R.string.download_failed);
                        }
                    }
                });
                downloadInitializerHelper.prepareDownload();

            }else{
                startDownload(publicationId);
            }
        }
    }

    /**
     * Starts the download of the selected publication
     * @param publicationId ID of the selected publication
     */
    private void startDownload(int publicationId) {
        if (publicationId == 0) return;

        // Only one download at a time across the app: while TWApplication reports a download in
        // progress, the user gets a toast and the dialog's state is left unchanged.
        if (((TWApplication)getActivity().getApplicationContext()).isDownloading()) {
            TWToastUtil.showTWToast(getActivity(), R.string.downloading_only1);

            return;
        }

        final ContentPackagePublication publication = PublicationHelper.publicationForPublicationId(publicationId, getActivity().getApplicationContext());
        final TWDownloadHelper downloadHelper = TWDownloadHelper.getInstance(getActivity().getApplicationContext());


        // Locks the dialog for the download: it cannot be cancelled, the cancel and download
        // buttons are hidden, and the progress is reset to 0 with empty text. onDownloadFailed
        // reverses each of these steps.
        getDialog().setCancelable(false);
        mCancelButton.setVisibility(View.INVISIBLE);
        mDownloadProgress.setVisibility(View.VISIBLE);
        mProgressTextView.setVisibility(View.VISIBLE);
        mProgressTextView.setText("");
        mDownloadProgress.setProgress(0);
        mDownloadButton.setVisibility(View.INVISIBLE);

        TWDownloadHelper.onDownloadHelperListener downloadListener = new TWDownloadHelper.onDownloadHelperListener<TWDownloadEditionDialogFragment>(this) {

            @Override
            public void onDownloadProgress(float progress, int downloadedFiles, String message) {
                // Callbacks can arrive after the fragment has been detached; each one returns
                // early when there is no activity.
                if(getActivity() == null) return;

                boolean isNewsPaper = PublicationHelper.isNewsPaper(publication, getActivity());
                // For newspapers, a progress of 100 opens the replica reader once. Setting the
                // flag and unregistering this listener stop further progress calls. If no listener
                // is set, the call at 100 neither opens a reader nor updates the bar.
                if (progress >= 100 && isNewsPaper && !mReaderOpened) {
                    Log.d(TAG, "open replica reader");

                    if(mListener != null){
                        mReaderOpened = true;
                        downloadHelper.removeOnDownloadHelperListenerByValue(this);
                        mListener.openReplicaReaderWithPublicationId((int)publication.getPublicationID());
                    }
                }
                else {
                    // The float progress is truncated, e.g. 42.7 shows as 42 on a bar whose
                    // maximum is 100.
                    mDownloadProgress.setProgress((int) progress);
                    // The progress is a percentage.
                    mDownloadProgress.setMax(100);

                    if (message != null) {
                        mProgressTextView.setText(message);
                    }
                }
            }

            @Override
            public void onDownloadFailed(TWApiException exception) {
                if(getActivity() == null) return;

                if (exception != null) {
                    TWToastUtil.showTWToast(getActivity(), exception.getMessage());
                }
                // Restores the controls hidden by startDownload, so the user can retry or cancel.
                mDownloadProgress.setVisibility(View.INVISIBLE);
                mProgressTextView.setVisibility(View.INVISIBLE);
                mDownloadButton.setVisibility(View.VISIBLE);
                getDialog().setCancelable(true);
                mCancelButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onToDownloadComplete() {
            }

            @Override
            public void onPdfDownloadComplete() {
            }

            // Non-newspapers open the next-gen reader on completion; newspapers were already
            // handed to the replica reader in onDownloadProgress.
            @Override
            public void onDownloadCompleted() {
                FragmentActivity activity = getActivity();
                if (activity == null) return;

                mDownloadProgress.setVisibility(View.INVISIBLE);
                mProgressTextView.setVisibility(View.INVISIBLE);
                mDownloadButton.setVisibility(View.VISIBLE);

                if (!PublicationHelper.isNewsPaper(publication, activity) && mListener != null) {
                    mListener.openNextGenReader();
                }
            }
        };

        // The actual download starts only after this second initializer succeeds. A failure
        // cancels the whole dialog and shows the R.string.E7 toast, and the download never begins.
        final TWDownloadInitializerHelper downloadInitializerHelper = new TWDownloadInitializerHelper(getActivity().getApplicationContext(),
                (int) publication.getContentPackageID());
        downloadInitializerHelper.setOnDownloadInitializerListener(new TWDownloadInitializerHelper.onDownloadInitializerHelperListener() {
            @Override
            public void onInitializerDidSucceed() {
                // Passes the progress listener built above, which carries all of the dialog's UI
                // updates for this download.
                downloadHelper.startDownloadPublication(publication, downloadListener);
            }

            @Override
            public void onApiException(TWApiException e) {
                getDialog().cancel();
                TWToastUtil.showTWToast(getActivity(), R.string.E7);
            }
        });
        downloadInitializerHelper.prepareDownload();
    }

    /**
     * @param listener a new edition listener
     */
    public void setNewEditionListener(final NewEditionListener listener) {
        // The listener is a plain field and is not saved in the arguments, so a fragment recreated
        // by the system has none until this is called again.
        mListener = listener;
    }

    /**
     * NewEditionListener interface.
     */
    public interface NewEditionListener {

        /**
         * Called when clicking the "read" button on a content package.
         * @param contentPackageId ID of the selected content package
         */
        void onOpenContentPackage(int contentPackageId);
        /**
         * Called with the publication's ID when a newspaper download reaches 100 percent, at most
         * once per dialog.
         */
        void openReplicaReaderWithPublicationId(int publicationId);

        /**
         * Called when a download that is not a newspaper completes.
         */
        void openNextGenReader();
        /**
         * Called after a special-edition purchase succeeds, with the dialog already dismissed.
         */
        void onInAppPurchaseSuccess(ContentPackage cp);
    }
}
