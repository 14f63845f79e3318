/*
 * Shows a paywall dialog with three ways in: signing in with e-mail and password (through the
 * primary provider or a separate "MEDIAID" form), a web banner whose form links update the user's
 * details on the server, and Google Play purchases of the current issue or of a subscription.
 * onCreateView wires the views and click handlers. onActivityCreated then loads the banner,
 * resolves the content package from the "contentPackageId" argument and starts billing setup. The
 * billing listener inserts the purchase views once setup reports back, and a consumed or
 * acknowledged purchase is sent to the backend for a download or subscription authorization. Every
 * asynchronous step toggles the shared waiting overlay, and outcomes reach the host through
 * OnLoginDialogListener.
 */
package com.ixtazo.twpublishing.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.billingclient.api.Purchase;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.analytics.FirebaseManager;
import com.ixtazo.twpublishing.analytics.TWAnalyticsXiti;
import com.ixtazo.twpublishing.api.RecurrentAndroidQuery;
import com.ixtazo.twpublishing.api.RedirectorManager;
import com.ixtazo.twpublishing.api.TWApiClient;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWDownloadAuthorizerHelper;
import com.ixtazo.twpublishing.api.TWLoginHelper;
import com.ixtazo.twpublishing.api.TWRequestOrderHelper;
import com.ixtazo.twpublishing.api.TWRequestSubscriptionHelper;
import com.ixtazo.twpublishing.api.model.TWChannelProduct;
import com.ixtazo.twpublishing.billing.Billing;
import com.ixtazo.twpublishing.billing.BillingListener;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.utils.AnalyticsUtils;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWToastUtil;
import com.ixtazo.twpublishing.utils.TWUtils;

import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host must call setOnLoginDialogListener before the dialog is used and pass a
 * "contentPackageId" long argument, because the billing views and purchase callbacks read
 * mContentPackage without a null check.
 */
public class TWLoginDialogFragment extends DialogFragment {

    private static final String TAG = "TWLoginDialogFragment";

    private EditText txtEmail;
    private EditText txtPassword;
    private Button btnConfirm;
    private LinearLayout mMediaIdLayout;
    private EditText txtMediaIdEmail;
    private EditText txtMediaIdPassword;
    private Button btnMediaIdConfirm;
    private Button mBtnBack;
    private TextView txtPaywallTitle;
    private WebView mWebview;
    /**
     * Holds the host's callbacks, set through setOnLoginDialogListener. The banner-form path calls
     * it without a null check, so it must be set before that flow runs.
     */
    private OnLoginDialogListener listener;
    private ViewGroup mContainerView;
    private ScrollView mScrollviewWall;
    private View mCustomLoginLayout;
    private RelativeLayout waitingLayout;
    private RelativeLayout billingLayout;
    private boolean isConsumingPurchase;

    // The helper object
    private Billing mBilling;
    /**
     * Becomes true only when billing setup succeeds in onInitialized. Until then, and after a
     * failed setup, the purchase buttons show a "not supported" toast instead of starting an
     * order.
     */
    private boolean mBillingSupported;

    // For InAppBilling
    private ContentPackage mContentPackage;
    /**
     * Keys 1 to 5 fix the display order (week, month, year, then the two reference-based slots)
     * because a TreeMap iterates its keys in ascending order. A later product with the same key
     * replaces the earlier one. The map is rebuilt on each updateGooglePlaySubscriptionView call
     * and is null until that method runs.
     */
    private Map<Integer, TWChannelProduct> productsMap;   // weekly, monthly and yearly
    private TWChannelProduct productMonth;   // first listed product
    private TWChannelProduct productYear;   // second listed product

    static final int RC_REQUEST = 10001;

    /**
     * Callbacks the host implements. onPayWallClosed fires when the dialog is cancelled or the
     * banner form finishes, onLoginSuccess after a credential login or an authorized subscription,
     * and onInAppPurchaseSuccess after a single-issue download is authorized.
     */
    public abstract static class OnLoginDialogListener {
        public abstract void onApiException(TWApiException exception);

        public abstract void onInAppPurchaseSuccess();

        public abstract void onLoginSuccess();

        public abstract void onPayWallClosed();
    }

    /**
     * Replaces any earlier listener, so only one host receives the callbacks.
     */
    public void setOnLoginDialogListener(OnLoginDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the dialog layout and keeps references to the views that later steps switch
        // between: the scrolling wall, the Media ID form, the back button and the paywall title.
        View root = inflater.inflate(R.layout.login_dialog_layout, container);

        mContainerView = root.findViewById(R.id.containerLayout);
        mScrollviewWall = root.findViewById(R.id.scrollviewWall);
        mWebview = root.findViewById(R.id.aboBannerWebview);
        mMediaIdLayout = root.findViewById(R.id.layoutMediaId);
        mCustomLoginLayout = root.findViewById(R.id.layout_custom_login);
        mBtnBack = root.findViewById(R.id.btnBack);
        txtPaywallTitle = root.findViewById(R.id.txtPaywallTitle);

        // The banner page is loaded with JavaScript enabled and with LOAD_NO_CACHE, so each
        // opening of the dialog fetches the page from the network rather than from the WebView
        // cache.
        WebSettings webSettings = mWebview.getSettings();
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebview.setWebViewClient(new WebViewClient() {

            // Runs when the banner page has loaded. The WebView gets full width and a wrap-content
            // height so it grows to fit the page, and the waiting overlay that a banner link
            // switched on is hidden.
            @Override
            public void onPageFinished(WebView view, String url) {
                Log.e(TAG, "SUBSCRIPTION PAGE FINISHED");
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.FILL_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                mWebview.setLayoutParams(params);
                mWebview.setVisibility(View.GONE);
                mWebview.setVisibility(View.VISIBLE);
                setWaitScreen(false);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                Log.e(TAG, "Error in webview: " + description);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.e(TAG, "SUBSCRIPTION PAGE STARTED " + url);
            }

            // Decides each navigation: returning false lets the WebView load the URL itself, and
            // returning true means the app has handled it. The two marker strings are checked
            // before the "email" test, so a marker URL that also contains "email" never sends the
            // form.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.e(TAG, "START URL " + url);
                // A banner URL with this marker keeps loading inside the WebView. The login inputs
                // and the subscription info text are hidden, and the waiting overlay stays up
                // until onPageFinished.
                if (url.contains("twipeabobannerurl")) {
                    setWaitScreen(true);
                    LinearLayout layoutLogin = root.findViewById(R.id.LoginInputLayout);
                    layoutLogin.setVisibility(View.GONE);
                    TextView txtSubscriptionInfo = root.findViewById(R.id.txtSubscriptionInfo);
                    txtSubscriptionInfo.setVisibility(View.GONE);

                    return false;
                } else if (url.contains("twipeexternalurl")) {
                    Intent intent = new Intent(TWLoginDialogFragment.this.getActivity(), TWWebviewActivity.class);
                    intent.putExtra(TWWebviewActivity.WEB_URL, url);
                    startActivity(intent);
                    return true;
                }
                // A form submission that carries "email" is also forwarded to the UpdateUser call,
                // yet still returns false so the WebView loads it as well.
                if (url.contains("email")) {
                    sendAboBannerFormWithUrl(url);
                }
                return false;
            }
        });

        // A tap outside cancels the dialog, which reaches onCancel and so reports onPayWallClosed
        // to the host.
        getDialog().setCanceledOnTouchOutside(true);
        txtEmail = root.findViewById(R.id.txtEmail);
        txtPassword = root.findViewById(R.id.txtPassword);
        // The IME "Go" action on the password field submits the login. Returning false leaves the
        // keyboard's own handling of the action in place.
        txtPassword.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    onAuthenticateClick();
                }
                return false;
            }
        });

        btnConfirm = root.findViewById(R.id.btnConfirm);
        // The confirm button doubles as a logout button. With a stored login it logs out and
        // refreshes the labels through updateViewForUser; otherwise it records the click, then
        // validates and submits the credentials.
        btnConfirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideKeyboard(v);
                btnConfirm.requestFocus();
                if (TWLoginHelper.isLoggedIn(getActivity())) {
                    TWLoginHelper.logoutUser(getActivity());
                    TWToastUtil.showTWToast(getActivity(), R.string.logged_out);
                    updateViewForUser();
                } else {

                    FirebaseManager.getInstance().logTelClickEvent("paywall", "connexion");

                    onAuthenticateClick();
                }
            }
        });

        TextView txtForgetPassword = root.findViewById(R.id.txtForgetPassword);
        // The link is hidden when the app configuration disables password recovery. The underline
        // below wraps the link's existing text in an UnderlineSpan covering its full length.
        if (!TWAppManager.forgetPasswordAvailable(getActivity())) {
            txtForgetPassword.setVisibility(View.GONE);
        }
        SpannableString content = new SpannableString(txtForgetPassword.getText().toString());
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        txtForgetPassword.setText(content);
        txtForgetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A non-empty redirector URL opens in TWWebviewActivity. With no URL, the app
                // falls back to its own TWForgetPasswordDialogFragment, which needs an attached
                // activity for its fragment manager.
                String pwForgottenUrl = RedirectorManager.getRedirectorUrlForRedirectorType(RedirectorManager.RedirectorType.PASSWORD_FORGOTTEN, null, getActivity());
                if (pwForgottenUrl != null && pwForgottenUrl.length() > 0) {
                    Intent intent = new Intent(TWLoginDialogFragment.this.getActivity(), TWWebviewActivity.class);
                    intent.putExtra(TWWebviewActivity.WEB_URL, pwForgottenUrl);
                    startActivity(intent);
                } else {
                    if (getActivity() != null) {
                        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                        TWForgetPasswordDialogFragment forgetPasswordDialogFragment = new TWForgetPasswordDialogFragment();
                        forgetPasswordDialogFragment.show(ft, "forgetpassword");
                    } else {
                        Log.e(TAG, "no activity");
                    }
                }
            }
        });

        waitingLayout = root.findViewById(R.id.layoutWaiting);
        billingLayout = root.findViewById(R.id.billingLayout);

        // When subscriptions are not available in the app configuration, the subscription login
        // block is hidden.
        if (!TWAppManager.getSubscriptionAvailable(getActivity())) {
            View loginLayout = root.findViewById(R.id.subscriptionLoginLayout);
            loginLayout.setVisibility(View.GONE);
        }

        // This visibility is only provisional: setupInAppBilling, run later from
        // onActivityCreated, hides the info text in both of its branches.
        if (TWAppManager.isInAppBillingAvailable(getActivity())) {
            root.findViewById(R.id.txtSubscriptionInfo).setVisibility(View.VISIBLE);

        } else {
            root.findViewById(R.id.txtSubscriptionInfo).setVisibility(View.GONE);
        }

        // Both setup helpers read views from the freshly inflated root, so they run before it is
        // returned. setupCustomLoginLayout uses the field assigned above.
        setupMediaIdLayout(root);

        setupCustomLoginLayout();

        return root;
    }

    /**
     * Shows the custom login block only when the app configuration enables it. The block offers
     * two buttons that open redirector URLs (custom login and custom paywall) in an external app
     * through ACTION_VIEW. The method returns at once when the layout has no such block.
     */
    private void setupCustomLoginLayout() {
        if (mCustomLoginLayout == null) {
            return;
        }
        boolean isCustomLoginEnabled = TWAppManager.isCustomLoginEnabled(getContext());
        mCustomLoginLayout.setVisibility(isCustomLoginEnabled ? View.VISIBLE : View.GONE);

        if (isCustomLoginEnabled) {
            mCustomLoginLayout.findViewById(R.id.button_action).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(RedirectorManager.getRedirectorUrlForRedirectorType(RedirectorManager.RedirectorType.CUSTOM_LOGIN, null, getContext())));
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // When no app can handle the view intent, a long toast asks the user to
                        // install a browser and the exception is caught, so the dialog stays open.
                        Toast.makeText(TWLoginDialogFragment.this.getActivity(), "No application can handle this request." + " Please install a webbrowser", Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
                }
            });
            mCustomLoginLayout.findViewById(R.id.button_action2).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(RedirectorManager.getRedirectorUrlForRedirectorType(RedirectorManager.RedirectorType.CUSTOM_PAYWALL, null, getContext())));
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(TWLoginDialogFragment.this.getActivity(), "No application can handle this request." + " Please install a webbrowser", Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Configures the optional Media ID sign-in. A container is shown only when TWLoginHelper
     * reports a Media ID, one button swaps the wall for the Media ID form, and a back button swaps
     * it back. The form submits through onAuthenticateMediaIdSubscription.
     */
    private void setupMediaIdLayout(View view) {
        boolean displayMediaId = TWLoginHelper.hasMediaId(getActivity());

        RelativeLayout subscriptionMediaIdLayout = view.findViewById(R.id.layout_optional_media_id);
        subscriptionMediaIdLayout.setVisibility(displayMediaId ? View.VISIBLE : View.GONE);

        Button btnMediaId = view.findViewById(R.id.btnMediaId);
        // Switching to the form hides the scrolling wall and the paywall title and shows the back
        // button. The back handler below restores exactly these four visibilities, so the two
        // handlers stay mirror images.
        btnMediaId.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mScrollviewWall.setVisibility(View.GONE);
                mMediaIdLayout.setVisibility(View.VISIBLE);
                mBtnBack.setVisibility(View.VISIBLE);
                txtPaywallTitle.setVisibility(View.GONE);
            }
        });

        mBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mScrollviewWall.setVisibility(View.VISIBLE);
                mMediaIdLayout.setVisibility(View.GONE);
                mBtnBack.setVisibility(View.GONE);
                txtPaywallTitle.setVisibility(View.VISIBLE);
            }
        });

        txtMediaIdEmail = view.findViewById(R.id.txtMediaIdEmail);
        txtMediaIdPassword = view.findViewById(R.id.txtMediaIdPassword);
        btnMediaIdConfirm = view.findViewById(R.id.btnMediaIdConfirm);
        txtMediaIdPassword.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    onAuthenticateMediaIdSubscription();
                }
                return false;
            }
        });

        // The Media ID recovery link is optional in the layout, so every step on it is guarded by
        // this null check.
        TextView txtForgetPassword = view.findViewById(R.id.txtMediaIdForgetPassword);
        if (txtForgetPassword != null) {
            if (!TWAppManager.forgetPasswordAvailable(getActivity())) {
                txtForgetPassword.setVisibility(View.GONE);
            }

            SpannableString content = new SpannableString(txtForgetPassword.getText().toString());
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
            txtForgetPassword.setText(content);
            txtForgetPassword.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Unlike the main recovery link, this one opens in an external app and does
                    // nothing when the redirector has no URL.
                    String pwForgottenUrl = RedirectorManager.getRedirectorUrlForRedirectorType(RedirectorManager.RedirectorType.PASSWORD_FORGOTTEN_MEDIAID, null, getActivity());
                    if (pwForgottenUrl != null && pwForgottenUrl.length() > 0) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(pwForgottenUrl));
                        startActivity(i);
                    }
                }
            });
        }

        // Mirrors the main confirm button: the keyboard is hidden before the Media ID credentials
        // are validated and sent.
        btnMediaIdConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(v);
                btnMediaIdConfirm.requestFocus();
                onAuthenticateMediaIdSubscription();
            }
        });
    }

    /**
     * Closes the soft keyboard for the window that holds the given view. It needs an attached
     * activity to reach the input method service.
     */
    private void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Reads the "email", "voornaam" and "naam" query parameters from the banner form URL and sends
     * them, URL-encoded as path segments, to the UpdateUser service for the stored user and
     * session ids. Whatever the outcome (success, failure, or an exception while starting the
     * request), the host is told the paywall closed and the dialog is dismissed.
     */
    private void sendAboBannerFormWithUrl(final String urlString) {
        Log.d(TAG, "sendAboBannerFormWithUrl " + urlString);
        Uri uri = Uri.parse(urlString);
        String email = uri.getQueryParameter("email");
        Log.e(TAG, "email " + email);
        // Without an e-mail value nothing is sent and the dialog stays open.
        if (email == null || email.length() == 0) {
            return;
        }
        // Any '+' in the value becomes a space first, so Uri.encode sends it as %20 rather than
        // %2B. A missing name is sent empty, as a blank field is.
        String firstName = Uri.encode(Objects.toString(uri.getQueryParameter("voornaam"), "").replace('+', ' '));
        String lastName = Uri.encode(Objects.toString(uri.getQueryParameter("naam"), "").replace('+', ' '));
        // The e-mail is percent-encoded with '@' left as it is, so the address keeps a readable
        // '@' inside its path segment.
        email = Uri.encode(email, "@");
        // Stored integer preferences identify the user and session, and both go straight into the
        // request path.
        int userId = TWPreferencesHelper.getIntvalue(getActivity(), "UD_USER_ID");
        int sessionId = TWPreferencesHelper.getIntvalue(getActivity(), "UD_SESSION_ID");
        // The path is the API base URL plus "Session/SessionService.svc/json/UpdateUser/",
        // followed by the user id, session id, e-mail, first name, last name and a fixed "30"
        // segment. An empty name gives an empty segment, e.g. ".../12/34/<e-mail>//<last>/30".
        String updateUserString = TWApiClient.getApiUrl(getActivity()) + "Session/SessionService.svc/json/" + "UpdateUser" + "/" + String.valueOf(userId) + "/" + String.valueOf(sessionId) + "/" + email + "/" + firstName + "/" + lastName + "/" + "30";
        Log.d(TAG, "updateUserString " + updateUserString);

        try {
            RecurrentAndroidQuery.RecurrentQueryListener<JSONObject> updateUserListener =
                    new RecurrentAndroidQuery.RecurrentQueryListener<JSONObject>() {
                        // A "ReturnCode" of "ok" in any letter case stores the returned "Credits"
                        // count as the number of free downloads. Other codes, or a JSONException
                        // while reading, store nothing.
                        @Override
                        public void onQuerySuccess(JSONObject json) {
                            try {
                                String status = json.getString("ReturnCode");
                                if (status.equalsIgnoreCase("ok")) {

                                    int numberOfFreeLogins = json.getInt("Credits");
                                    TWPreferencesHelper.saveIntValue(getActivity(), numberOfFreeLogins, "UD_NUMBER_FREE_DOWNLOADS");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Reached after both the ok and the non-ok case, so the dialog closes
                            // whatever the server replied.
                            listener.onPayWallClosed();
                            dismiss();
                        }

                        @Override
                        public void onQueryFailure() {
                            // A failed request closes the dialog the same way a successful one
                            // does, without storing credits.
                            listener.onPayWallClosed();
                            dismiss();
                        }
                    };

            TWApiClient apiClient = new TWApiClient(getActivity());
            apiClient.executeAsync(updateUserString, JSONObject.class, updateUserListener);

        } catch (Exception e) {
            // An exception while building or starting the request also closes the dialog, so a
            // started form submission does not leave it open.
            listener.onPayWallClosed();
            dismiss();
        }

    }

    /**
     * Fills the subscription view from the app's channel products. Each product is sorted into a
     * numbered slot by its duration or reference, and the first two slots in key order are shown:
     * the first in the left ("month") controls, the second in the centre ("year") controls. The
     * chosen products are kept in productMonth and productYear for the click handlers set at the
     * end.
     */
    private void updateGooglePlaySubscriptionView(ViewGroup container) {

        TextView txtMonth = container.findViewById(R.id.txtBillingMonth);
        TextView txtYear = container.findViewById(R.id.txtBillingYear);
        LinearLayout layoutCenter = container.findViewById(R.id.layoutButtonCenter);
        LinearLayout layoutLeft = container.findViewById(R.id.layoutButtonLeft);

        // find the correct buttons to display text
        Button btnYear = container.findViewById(R.id.btnBillingYear);
        Button btnMonth = container.findViewById(R.id.btnBillingMonth);

        ArrayList<TWChannelProduct> channelProducts = TWUtils.getChannelProducts(getActivity());
        // With no channel products nothing is filled in and productsMap keeps its previous value,
        // but the two buttons below are still wired.
        if (channelProducts != null) {

            productsMap = new TreeMap<>();

            // keys order the products: week, month, year, "monat", "subscription"; anything else takes the month slot
            for (TWChannelProduct product : channelProducts) {

                // The duration checks come first and need a non-null duration. A product whose
                // duration is null, or matches none of week, month and year, falls through to the
                // reference checks. Anything still unmatched shares key 2 with monthly products,
                // so whichever comes later in the list takes that slot.
                if (product.getChannelProductDuration() != null && product.getChannelProductDuration().contains("week")) {
                    if (!productsMap.containsValue(product.getChannelProductReference())) {
                        productsMap.put(1, product);
                    }
                } else if (product.getChannelProductDuration() != null && product.getChannelProductDuration().contains("month")) {
                    if (!productsMap.containsValue(product.getChannelProductReference())) {
                        productsMap.put(2, product);
                    }
                } else if (product.getChannelProductDuration() != null && product.getChannelProductDuration().contains("year")) {
                    if (!productsMap.containsValue(product.getChannelProductReference())) {
                        productsMap.put(3, product);
                    }
                } else if (product.getChannelProductReference().contains("monat")) {
                    if (!productsMap.containsValue(product.getChannelProductReference())) {
                        productsMap.put(4, product);
                    }
                } else if (product.getChannelProductReference().contains("subscription")) {
                    if (!productsMap.containsValue(product.getChannelProductReference())) {
                        productsMap.put(5, product);
                    }
                } else {
                    if (!productsMap.containsValue(product.getChannelProductReference())) {
                        productsMap.put(2, product);
                    }
                }
            }

            // Only the first two entries are used. Example: durations "1 year", "1 week" and "1
            // month" give keys 3, 1 and 2. Iteration runs 1, 2, 3, so the weekly product fills the
            // left slot, the monthly one the centre slot, and the yearly one is not shown. The
            // centre layout is made visible only when a second entry exists.
            int idx = 0;
            for (Map.Entry<Integer, TWChannelProduct> entry : productsMap.entrySet()) {
                if (idx == 0) {
                    displaySubscriptionPrice(entry.getValue(), txtMonth);
                    layoutLeft.setVisibility(View.VISIBLE);
                    displaySubscriptionButtonText(entry.getValue(), btnMonth);
                    productMonth = entry.getValue();
                } else if (idx == 1) {
                    layoutCenter.setVisibility(View.VISIBLE);
                    displaySubscriptionButtonText(entry.getValue(), btnYear);
                    displaySubscriptionPrice(entry.getValue(), txtYear);
                    productYear = entry.getValue();
                    break;
                } else {
                    break;
                }

                idx++;
            }
        }

        // Same view ids as btnMonth and btnYear above, looked up again to attach the click
        // handlers.
        Button btnBillingMonth = container.findViewById(R.id.btnBillingMonth);
        Button btnBillingYear = container.findViewById(R.id.btnBillingYear);

        // The handler casts the clicked view to AppCompatButton to read its label for the
        // analytics event, so the inflated button must be of that type at run time.
        btnBillingMonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String buttonType = ((AppCompatButton) v).getText().toString();
                FirebaseManager.getInstance().logTelClickEvent(buttonType, "abonnement");

                // Both buttons go through monthSubscriptionClick; only the product passed differs.
                monthSubscriptionClick(productMonth);
            }
        });

        btnBillingYear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String buttonType = ((AppCompatButton) v).getText().toString();
                FirebaseManager.getInstance().logTelClickEvent(buttonType, "abonnement");

                monthSubscriptionClick(productYear);
            }
        });

    }

    /**
     * Channel product prices are in hundredths, so "499" becomes 4.99 and shows as "4.99" with the
     * configured symbol before or after it, followed by the price appendix string. The symbol
     * passes through Html.fromHtml, so a symbol configured as an HTML entity is shown as its
     * character.
     */
    private void displaySubscriptionPrice(TWChannelProduct product, TextView txtPrice) {

        float price = Float.parseFloat(product.getChannelProductPrice()) / 100f;

        String amount, priceWithSymbol;

        if (TWAppManager.hasEuroSignBeforePrice(getActivity())) {
            // String.format uses the device's default locale, so the decimal separator may be a
            // comma, as in "4,99".
            amount = String.format("%.2f", price);
            priceWithSymbol = Html.fromHtml(TWAppManager.getBeforeCurrencySymbol(getActivity()) + amount).toString();
        } else {
            amount = String.format("%.2f", price);
            priceWithSymbol = Html.fromHtml(amount + TWAppManager.getAfterCurrencySymbol(getActivity())).toString();
        }


        String priceText = priceWithSymbol + " " + getResources().getString(R.string.paywall_subscription_price_appendix);

        txtPrice.setText(priceText);
    }

    /**
     * Picks a period label from the product's duration. Any other duration, or none, gets the
     * generic period label.
     */
    private void displaySubscriptionButtonText(TWChannelProduct p, Button button) {
        if (p.getChannelProductDuration() != null) {
            // Hyphens become spaces first, so "1-month" and "1 month" both match the monthly case,
            // while "12 months" falls to the default.
            switch (p.getChannelProductDuration().replace('-', ' ')) {
                case "1 week":
                    button.setText(R.string.inapp_week_subscription);
                    break;
                case "1 month":
                    button.setText(R.string.inapp_month_subscription);
                    break;
                case "1 year":
                    button.setText(R.string.inapp_year_subscription);
                    break;
                default:
                    button.setText(R.string.inapp_subscription_period);
                    break;
            }
        } else {
            button.setText(R.string.inapp_subscription_period);
        }
    }

    /**
     * Scrolls the wall to its bottom after a 400 ms pause. A background thread sleeps, then posts
     * the scroll to the Handler, so the view is touched only on the Handler's thread. An
     * interrupted sleep just makes the scroll happen earlier.
     */
    private void sendScroll() {
        // The no-argument Handler binds to the calling thread's Looper, so this method must be
        // called from the UI thread.
        final Handler handler = new Handler();
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(400);
                } catch (InterruptedException e) {
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        mScrollviewWall.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                });
            }
        });
        t.start();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Counted each time the dialog starts, so returning to it from another screen logs another
        // page view.
        AnalyticsUtils.getInstance(getActivity().getApplicationContext()).trackPageView("LoginDialog");
    }

    /**
     * Runs after onCreateView, so the views exist. The content package is resolved before
     * setupInAppBilling because the billing callbacks build purchase views from it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        updateViewForUser();

        String url = RedirectorManager.getRedirectorUrlForRedirectorType(RedirectorManager.RedirectorType.ABOBANNER, null, getActivity());
        // When the redirector gives no banner URL, the WebView stays empty.
        if (url != null) {
            mWebview.loadUrl(url);
        }

        if (getArguments() != null) {
            // The argument is stored as a long and narrowed to int here. Without arguments,
            // mContentPackage stays null.
            mContentPackage = ContentPackageHelper.contentPackageForContentPackageId((int) getArguments().getLong("contentPackageId"), getActivity());

        }

        // Billing setup comes last, and its listener may fire at any time afterwards.
        setupInAppBilling();
    }

    /**
     * Unsubscribes from the Billing instance so its later callbacks no longer reach this fragment.
     * Clearing the field also makes the order callbacks skip starting a purchase flow.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mBilling != null) {
            mBilling.unsubscribe(billingListener);
            mBilling = null;
        }
    }

    /**
     * setStyle runs here, before the dialog is created, so the no-title style applies. The hosting
     * activity's window is set to keep the soft keyboard hidden.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        FirebaseManager.getInstance().logStaticScreen("Paywall");

        TWAnalyticsXiti.getInstance().sendScreenView("Connexion");
    }

    /**
     * Hides the billing layout and the subscription info text in either case. When in-app billing
     * is available, it also shows the waiting overlay and starts Billing setup, whose listener
     * hides the overlay again.
     */
    private void setupInAppBilling() {
        if (TWAppManager.isInAppBillingAvailable(getActivity())) {
            billingLayout.setVisibility(View.GONE);
            TextView txtSubscriptionInfo = (TextView) getView().findViewById(R.id.txtSubscriptionInfo);
            txtSubscriptionInfo.setVisibility(View.GONE);
            setWaitScreen(true);

            // The fragment registers its listener through initialize and removes it again in
            // onDestroy.
            mBilling = Billing.getInstance(getActivity());
            mBilling.initialize(billingListener);
        } else {
            TextView txtSubscriptionInfo = (TextView) getView().findViewById(R.id.txtSubscriptionInfo);
            txtSubscriptionInfo.setVisibility(View.GONE);
            billingLayout.setVisibility(View.GONE);
        }
    }

    // Receives billing setup, consumption, acknowledgement and purchase query results
    BillingListener billingListener = new BillingListener() {

        // Each callback moves its work onto the UI thread with runOnUiThread and does nothing once
        // the fragment has no activity.
        @Override
        public void onInitialized(final boolean success) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "Setup finished.");

                        // The purchase views are inserted before the success check, so they appear
                        // even when setup failed. Their clicks then only show the "not supported"
                        // toast, because mBillingSupported stays false.
                        if (TWAppManager.isInAppSubscriptionAvailable(getActivity())) {
                            showGooglePlayViewWithSubscription();

                        } else {
                            showGooglePlayView();
                        }

                        // On failure the overlay is hidden here, since no purchase query will
                        // follow to hide it.
                        if (!success) {
                            complain("Problem setting up in-app billing: " + success);

                            Billing.logInFirebase(null, "TWLoginDialogFragment.onInitialized: Problem setting up in-app billing");

                            mBillingSupported = false;
                            setWaitScreen(false);
                            return;
                        }

                        // On success the overlay stays up until onQueryPurchasesFinished.
                        mBillingSupported = true;
                        checkItemsAlreadyOwned();
                    }
                });

            }
        }

        // A consumed single-issue purchase is provisioned by asking the backend to authorize the
        // download, using the purchase's first SKU and its token. A failed consumption hides the
        // overlay and only logs.
        @Override
        public void onConsumed(final boolean success, final Purchase purchase) {
            Log.d(TAG, "onConsumption finished. Purchase: " + purchase + ", result: " + success);

            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (success) {
                            Log.d(TAG, "Consumption successful. Provisioning.");
                            requestDownloadForInAppPurchase((int) mContentPackage.getContentPackageID(), purchase.getSkus().get(0), purchase.getPurchaseToken());

                        } else {
                            Billing.logInFirebase(null, "TWLoginDialogFragment.onConsumed: Error while consuming");

                            setWaitScreen(false);
                            complain("Error while consuming: " + success);
                        }
                        Log.d(TAG, "End consumption flow.");
                    }
                });

            }
        }

        // An acknowledged purchase goes to requestInAppSubscription with its first SKU and token
        // so the backend can register it. A failed acknowledgement hides the overlay and only
        // logs.
        @Override
        public void onAcknowledged(final boolean success, final Purchase purchase) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (success) {
                            Log.d(TAG, "Consumption successful. Provisioning.");
                            requestInAppSubscription((int) mContentPackage.getContentPackageID(), purchase.getSkus().get(0), purchase.getPurchaseToken());

                        } else {
                            setWaitScreen(false);
                            Billing.logInFirebase(null, "TWLoginDialogFragment.onAcknowledged: Error while acknowledging");

                            complain("Error while acknowledging: " + success);
                        }
                    }
                });

            }
        }

        @Override
        public void onRestoreFinished(final boolean success, final Purchase purchase) {
        }

        // Ends the owned-items query started by checkItemsAlreadyOwned by hiding the waiting
        // overlay.
        @Override
        public void onQueryPurchasesFinished() {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setWaitScreen(false);
                    }
                });
            }
        }
    };

    /**
     * Queries purchases the user already owns. The overlay stays until onQueryPurchasesFinished,
     * and an IllegalStateException thrown while starting the query hides it straight away.
     */
    private void checkItemsAlreadyOwned() {
        Log.d(TAG, "Setup successful. Querying inventory.");

        setWaitScreen(true);
        try {
            mBilling.queryPurchasesAsync();
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
            setWaitScreen(false);
        }
    }

    /**
     * This will update the view of the wall to display GooglePlay subscription and purchase
     */
    private void showGooglePlayViewWithSubscription() {
        ViewGroup googlePlayView = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.login_inapp_subscription_layout, mContainerView, false);
        // Insert index childCount - 1 places the new view before the container's last child, so
        // that child stays at the bottom; with three children it goes in at index 2. The
        // subscription view is filled before the daily view because updateDailyPurchaseView reads
        // productsMap's size.
        mContainerView.addView(googlePlayView, mContainerView.getChildCount() - 1);
        updateGooglePlaySubscriptionView(googlePlayView);
        updateDailyPurchaseView(googlePlayView);
    }

    private void showGooglePlayView() {
        // Used when only single-issue purchases are offered. productsMap is not built on this
        // path, so the tablet alignment step in updateDailyPurchaseView finds no map and skips.
        ViewGroup googlePlayView = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.login_inapp_day_layout, mContainerView, false);
        mContainerView.addView(googlePlayView, mContainerView.getChildCount() - 1);
        updateDailyPurchaseView(googlePlayView);
    }

    /**
     * Same validation and flow as onAuthenticateClick, but always with the "MEDIAID" provider key
     * and without registering for push notifications on success.
     */
    public void onAuthenticateMediaIdSubscription() {
        // An empty e-mail is always rejected; the format check runs only when the app
        // configuration asks for it.
        if (txtMediaIdEmail.getText().length() == 0 || (TWAppManager.isSubscriptionValidateEmail(getActivity()) && !isValidEmail(txtMediaIdEmail.getText()))) {
            txtMediaIdEmail.setError(getActivity().getString(R.string.login_email_validation_error));
            return;
        }
        if (txtMediaIdPassword.getText().length() == 0) {
            txtMediaIdPassword.setError(getActivity().getString(R.string.login_password_validation_error));
            return;
        }
        setWaitScreen(true);
        TWLoginHelper authenticateUserHelper = new TWLoginHelper(getActivity());
        authenticateUserHelper.setOnSubscriptionsHelperListener(new TWLoginHelper.onSubscriptionsHelperListener() {
            @Override
            public void onLoginResult() {
                if (getActivity() != null) {
                    setWaitScreen(false);
                    TWToastUtil.showTWToast(getActivity(), R.string.login_ok);

                    if (listener != null) {
                        listener.onLoginSuccess();
                    }

                }
            }

            @Override
            public void onApiException(TWApiException exception) {
                if (getActivity() != null) {
                    setWaitScreen(false);
                    String errorMessage = TWUtils.getErrorMessageForException(exception, getActivity());
                    if (errorMessage == null) {
                        errorMessage = getResources().getString(R.string.login_failed);
                    }
                    TWToastUtil.showTWToast(getActivity(), errorMessage);
                }
            }
        });

        authenticateUserHelper.authenticate(txtMediaIdEmail.getText().toString(), txtMediaIdPassword.getText().toString(), "MEDIAID", true);
    }

    /**
     * Shows the single-issue price and purchase button. The content package price is parsed as it
     * is, without the division by 100 used for channel products, so "1.5" shows as "1.50" plus the
     * symbol and the daily appendix. mContentPackage must be set, since it is read without a null
     * check.
     */
    private void updateDailyPurchaseView(View view) {

        if (mContentPackage.getContentPackagePrice() != null) {

            float price = Float.parseFloat(mContentPackage.getContentPackagePrice());
            String amount, priceWithSymbol;
            if (TWAppManager.hasEuroSignBeforePrice(getActivity())) {
                amount = String.format("%.2f", price);
                priceWithSymbol = Html.fromHtml(TWAppManager.getBeforeCurrencySymbol(getActivity()) + amount).toString();
            } else {
                amount = String.format("%.2f", price);
                priceWithSymbol = Html.fromHtml(amount + TWAppManager.getAfterCurrencySymbol(getActivity())).toString();
            }

            TextView txtPrice = view.findViewById(R.id.txtBillingDay);
            txtPrice.setText(priceWithSymbol + " " + getResources().getString(R.string.paywall_daily_price_appendix));
        }

        Button btn = view.findViewById(R.id.button1);
        // The "Daily" and "Weekend" formats get their own labels; any other format keeps the text
        // from the layout.
        if (mContentPackage.getContentPackageFormat().equals("Daily")) {
            btn.setText(getString(R.string.inapp_day));
        } else if (mContentPackage.getContentPackageFormat().equals("Weekend")) {
            btn.setText(getString(R.string.inapp_day_weekend));
        }

        // On tablets the day-purchase block is pinned to the right edge when exactly one
        // subscription product is in the map and unpinned when the map is empty. With two or more,
        // or with no map at all, its layout is left alone.
        if (TWUtils.isTablet(getActivity())) {
            if (productsMap != null && productsMap.size() == 1) {

                LinearLayout dayIssuePurchaseLayout = view.findViewById(R.id.dayIssuePurchaseLayout);
                RelativeLayout.LayoutParams dayIssuePurchaseLayoutParams = (RelativeLayout.LayoutParams) dayIssuePurchaseLayout.getLayoutParams();
                dayIssuePurchaseLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                dayIssuePurchaseLayout.setLayoutParams(dayIssuePurchaseLayoutParams);
            } else if (productsMap != null && productsMap.size() == 0) {
                LinearLayout dayIssuePurchaseLayout = view.findViewById(R.id.dayIssuePurchaseLayout);
                RelativeLayout.LayoutParams dayIssuePurchaseLayoutParams = (RelativeLayout.LayoutParams) dayIssuePurchaseLayout.getLayoutParams();
                dayIssuePurchaseLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                dayIssuePurchaseLayout.setLayoutParams(dayIssuePurchaseLayoutParams);
            }
        }

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String buttonType = ((AppCompatButton) v).getText().toString();
                FirebaseManager.getInstance().logTelClickEvent(buttonType, "abonnement");

                daySubscriptionClick();
            }
        });
    }

    /**
     * Swaps the confirm label between logout and confirm, and hides the e-mail field while a login
     * is stored. The password field is not changed here.
     */
    private void updateViewForUser() {
        if (TWLoginHelper.isLoggedIn(getActivity())) {
            btnConfirm.setText(getActivity().getString(R.string.subscription_logout));
            txtEmail.setVisibility(View.GONE);
        } else {
            btnConfirm.setText(getActivity().getString(R.string.subscription_confirm));
            txtEmail.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Null gives false. Otherwise the whole text must match Patterns.EMAIL_ADDRESS, so surrounding
     * spaces make it fail.
     */
    public final static boolean isValidEmail(CharSequence target) {
        if (target == null) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * Validates the fields, shows the overlay and authenticates with the app's primary provider.
     * The result callbacks do nothing once the fragment has lost its activity. On success they
     * also register for push notifications; on error they show the mapped message, or the generic
     * login failure text when none is mapped.
     */
    public void onAuthenticateClick() {

        if (txtEmail.getText().length() == 0 || (TWAppManager.isSubscriptionValidateEmail(getActivity()) && !isValidEmail(txtEmail.getText()))) {
            txtEmail.setError(getActivity().getString(R.string.login_email_validation_error));
            return;
        }
        if (txtPassword.getText().length() == 0) {
            txtPassword.setError(getActivity().getString(R.string.login_password_validation_error));
            return;
        }
        setWaitScreen(true);
        TWLoginHelper authenticateUserHelper = new TWLoginHelper(getActivity());
        authenticateUserHelper.setOnSubscriptionsHelperListener(new TWLoginHelper.onSubscriptionsHelperListener() {
            @Override
            public void onLoginResult() {
                if (getActivity() != null) {
                    setWaitScreen(false);
                    TWToastUtil.showTWToast(getActivity(), R.string.login_ok);
                    TWUtils.registerForPushNotifications(getActivity());

                    if (listener != null) {
                        listener.onLoginSuccess();
                    }
                }
            }

            @Override
            public void onApiException(TWApiException exception) {
                if (getActivity() != null) {
                    setWaitScreen(false);
                    String errorMessage = TWUtils.getErrorMessageForException(exception, getActivity());
                    if (errorMessage == null) {
                        errorMessage = getResources().getString(R.string.login_failed);
                    }
                    TWToastUtil.showTWToast(getActivity(), errorMessage);
                }
            }
        });

        // The provider key comes from the app's configuration, unlike the fixed key used by the
        // Media ID form.
        String providerKey = TWLoginHelper.getPrimaryAuthenticationProvider(getActivity());


        authenticateUserHelper.authenticate(txtEmail.getText().toString(), txtPassword.getText().toString(), providerKey, true);
    }


    /**
     * Guards run in order: a detached fragment returns silently, no network shows a toast, and
     * unsupported billing shows another. Only then does the overlay go up and the order request
     * start.
     */
    public void daySubscriptionClick() {

        if (getActivity() == null) {
            return;
        }
        if (!TWUtils.haveNetworkConnection(getActivity())) {
            TWToastUtil.showTWToast(getActivity(), R.string.no_internet);
            return;
        }

        if (mBillingSupported) {

            setWaitScreen(true);
            requestOrder();
        } else {
            TWToastUtil.showTWToast(getActivity(), R.string.google_play_billing_not_supported);
        }
    }

    /**
     * Same guards as daySubscriptionClick, after which the order is requested for the product's
     * reference.
     */
    public void monthSubscriptionClick(TWChannelProduct product) {

        if (getActivity() == null) {
            return;
        }
        if (!TWUtils.haveNetworkConnection(getActivity())) {
            TWToastUtil.showTWToast(getActivity(), R.string.no_internet);
            return;
        }

        if (mBillingSupported) {

            setWaitScreen(true);
            requestOrderForSubscription(product.getChannelProductReference());
        } else {
            TWToastUtil.showTWToast(getActivity(), R.string.google_play_billing_not_supported);
        }
    }

    /**
     * Asks the backend whether the subscription is already authorized for the content package. If
     * it is not, the Play subscription flow starts with the reference, and the purchase continues
     * later in onAcknowledged. If it is, only the overlay is hidden. No request is made without a
     * content package.
     */
    private void requestOrderForSubscription(final String subscriptionKey) {
        TWRequestOrderHelper requestOrderHelper = new TWRequestOrderHelper(getActivity());
        requestOrderHelper.setOnRequestOrderHelperListener(new TWRequestOrderHelper.onRequestOrderHelperListener() {

            @Override
            public void onAuthorizeDidSucceed(boolean isAuthorized) {
                Log.e(TAG, "onAuthorizeDidSucceed " + isAuthorized);
                if (isAuthorized) {
                    Log.e(TAG, "SHOULD NOT COME HERE --> RESTORE FUNCIONALITY");

                    setWaitScreen(false);


                } else {
                    Log.e(TAG, "go to billing");

                    if (mBilling != null) {
                        mBilling.startBillingForInAppPurchaseSubscriptionWithPaymentReference(subscriptionKey, getActivity());
                    }
                }
            }

            @Override
            public void onApiException(TWApiException exception) {
                if (getActivity() != null) {
                    setWaitScreen(false);
                    exception.printStackTrace();
                }
            }
        });
        Log.e(TAG, "mContentPackage " + mContentPackage);
        if (mContentPackage != null) {
            requestOrderHelper.requestOrderForInAppPurchaseSubscription((int) mContentPackage.getContentPackageID(), subscriptionKey);
        }
    }

    /**
     * Asks the backend whether the current content package can be downloaded without paying. If
     * so, the download is authorized directly with a null payment token. Otherwise the Play
     * purchase flow starts for the package's product id and continues in onConsumed.
     */
    private void requestOrder() {
        TWRequestOrderHelper requestOrderHelper = new TWRequestOrderHelper(getActivity());
        requestOrderHelper.setOnRequestOrderHelperListener(new TWRequestOrderHelper.onRequestOrderHelperListener() {

            @Override
            public void onAuthorizeDidSucceed(boolean isAuthorized) {
                Log.e(TAG, "onAuthorizeDidSucceed " + isAuthorized);
                if (isAuthorized) {
                    Log.e(TAG, "skip payment - start download!");

                    requestDownloadForInAppPurchase((int) mContentPackage.getContentPackageID(), mContentPackage.getContentPackageiTunesID(), null);

                } else {
                    Log.e(TAG, "go to billing");
                    String cpiTunesID = mContentPackage.getContentPackageiTunesID();
                    if (mBilling != null) {
                        mBilling.startBillingForInAppPurchase(cpiTunesID, getActivity());
                    }
                }
            }

            @Override
            public void onApiException(TWApiException exception) {
                if (getActivity() != null) {
                    setWaitScreen(false);
                    exception.printStackTrace();
                }
            }
        });
        Log.e(TAG, "mContentPackage " + mContentPackage);
        // Without a content package, only an error is logged.
        if (mContentPackage != null) {
            requestOrderHelper.requestOrderForInAppPurchase((int) mContentPackage.getContentPackageID(), mContentPackage.getContentPackageiTunesID());
        } else {
            Log.e(TAG, "no Cp info");
        }
    }

    /**
     * Registers the acknowledged subscription with the backend using its token and product id. It
     * then hides the overlay and reports onLoginSuccess when the backend confirms. Nothing is sent
     * when the token is null.
     */
    private void requestInAppSubscription(int contentPackageId, final String purchasedInAppID, final String paymentConfirmationReference) {
        Log.e(TAG, "requestInAppSubscription!!");
        TWRequestSubscriptionHelper requestSubscriptionHelper = new TWRequestSubscriptionHelper(getActivity());
        requestSubscriptionHelper.setOnRequestSubscriptionHelperListener(new TWRequestSubscriptionHelper.onRequestSubscriptionHelperListener() {
            @Override
            public void onAuthorizeDidSucceed(boolean isAuthorized) {
                Log.e(TAG, "onAuthorizeDidSucceed " + isAuthorized);
                Log.e(TAG, "LoggedIn? " + TWLoginHelper.isLoggedIn(getActivity()) + " type " + TWLoginHelper.getSubscriptionType(getActivity()));
                setWaitScreen(false);
                if (isAuthorized) {
                    if (listener != null) {
                        listener.onLoginSuccess();
                    }
                }
            }

            @Override
            public void onApiException(TWApiException exception) {
                setWaitScreen(false);
            }
        });
        Log.e(TAG, "paymentConfirmationReference " + paymentConfirmationReference);
        if (paymentConfirmationReference != null) {
            requestSubscriptionHelper.requestSubscription(paymentConfirmationReference, purchasedInAppID);
        }
    }

    /**
     * Asks the backend to authorize the download of the given package. The token is null when the
     * order check already found the user authorized. Success reports onInAppPurchaseSuccess to the
     * host, and a failure just hides the overlay.
     */
    private void requestDownloadForInAppPurchase(final int contentPackageId, final String purchasedInAppId, final String paymentConfirmationReference) {
        // query if our download is authorized
        Log.e(TAG, "requestDownloadForInAppPurchase " + contentPackageId);
        TWDownloadAuthorizerHelper downloadAuthorizeHelper = new TWDownloadAuthorizerHelper(getActivity());
        downloadAuthorizeHelper.setOnDownloadAuthorizerHelperListener(new TWDownloadAuthorizerHelper.onDownloadAuthorizerHelperListener() {
            @Override
            public void onAuthorizeDidSucceed() {
                if (listener != null) {
                    setWaitScreen(false);
                    listener.onInAppPurchaseSuccess();
                }
            }

            @Override
            public void onApiException(TWApiException exception) {
                setWaitScreen(false);
            }
        });
        downloadAuthorizeHelper.isDownloadAuthorizedForInAppPurchaseWithContentPackageID(contentPackageId, purchasedInAppId, paymentConfirmationReference);
    }

    /**
     * Shows or hides the waiting layout used by the asynchronous steps in this class. It needs the
     * views from onCreateView.
     */
    void setWaitScreen(boolean set) {
        waitingLayout.setVisibility(set ? View.VISIBLE : View.GONE);
    }

    /**
     * Writes the message to the error log only; the user sees nothing.
     */
    void complain(String message) {
        Log.e(TAG, "**** TWPublishing Error: " + message);
    }

    /**
     * Builds a plain message dialog whose OK button has a null listener, so pressing it simply
     * dismisses the dialog.
     */
    void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(getActivity());
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d(TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }

    /**
     * Called when the dialog is cancelled (back key or a tap outside), not when dismiss() is
     * called. So the banner-form path, which reports the close itself before dismissing, does not
     * report it twice.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        if (listener != null)
            listener.onPayWallClosed();
    }

}
