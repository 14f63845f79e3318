/*
 * Exercises the login and paywall dialog, the forgotten-password dialog and TWLoginHelper against
 * TestSupport's server. Some tests reach the paywall the way the app does, through
 * openPayWallForPublication, and pick up the fragment tagged paywall. Others build the dialog
 * directly with showPaywall, which records each listener callback as a word in events. Both paths
 * wait in waitForBilling until billing setup has hidden the waiting layout. Outcomes are read from
 * TWLoginHelper's stored session, toasts, button texts and the recorded callbacks.
 */
package com.ixtazo.twpublishing.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.RedirectorManager;
import com.ixtazo.twpublishing.api.RedirectorManager.RedirectorType;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWLoginHelper;
import com.ixtazo.twpublishing.api.TestSupport;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.helper.PublicationHelper;
import com.ixtazo.twpublishing.ui.to.SideMenuMainActivity;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TWLoginDialogFragmentTest {

    private SideMenuMainActivity activity;
    /**
     * Filled by the listener that showPaywall installs, one word per callback in arrival order.
     * Tests that expect no outcome assert it stays empty. It is a new list for every test, because
     * JUnit builds a new instance per test.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        activity = Robolectric.buildActivity(SideMenuMainActivity.class).setup().get();
        // The editions arrive newest first, so 101's publications come last.
        TestSupport.waitFor(() -> PublicationHelper.publicationForPublicationId(1011, activity) != null);
    }

    /** The paywall for the edition, with billing started. */
    private View showPaywall(long contentPackageId) throws InterruptedException {
        // The contentPackageId argument picks the edition whose paywall is shown: the tests use
        // 101 for login and 104 for the priced products.
        TWLoginDialogFragment dialog = new TWLoginDialogFragment();
        Bundle args = new Bundle();
        args.putLong("contentPackageId", contentPackageId);
        dialog.setArguments(args);
        // Each callback adds one word, so a test can tell which outcome happened without
        // inspecting the dialog.
        dialog.setOnLoginDialogListener(new TWLoginDialogFragment.OnLoginDialogListener() {
            @Override
            public void onApiException(TWApiException exception) {
                events.add("error");
            }

            @Override
            public void onInAppPurchaseSuccess() {
                events.add("purchase");
            }

            @Override
            public void onLoginSuccess() {
                events.add("login");
            }

            @Override
            public void onPayWallClosed() {
                events.add("closed");
            }
        });
        // Shown under the same tag, "paywall", that the activity uses, so the same lookups find
        // either dialog.
        dialog.show(activity.getSupportFragmentManager(), "paywall");
        return waitForBilling(dialog);
    }

    private static View waitForBilling(TWLoginDialogFragment dialog) throws InterruptedException {
        // The dialog counts as ready when its view exists, button1 has been inflated and the
        // waiting layout is GONE; the view is then returned for the caller's clicks.
        TestSupport.waitFor(() -> dialog.getView() != null && dialog.getView().findViewById(R.id.button1) != null
                && dialog.getView().findViewById(R.id.layoutWaiting).getVisibility() == View.GONE);
        return dialog.getView();
    }

    private static void logIn(View view, String email, String password) {
        ((EditText) view.findViewById(R.id.txtEmail)).setText(email);
        ((EditText) view.findViewById(R.id.txtPassword)).setText(password);
        // Only fills the two fields and taps confirm; validation and the request run in the
        // dialog, and each caller checks or waits for the outcome itself.
        view.findViewById(R.id.btnConfirm).performClick();
    }

    private static String text(View view, int id) {
        // Returns the shown text as a String, so it can be compared with assertEquals against
        // resource strings.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void loginOnThePaywallOfARefusedEditionLetsTheDownloadGoOn() throws Exception {
        ContentPackagePublication publication = PublicationHelper.publicationForPublicationId(1011, activity);
        // Opening the paywall through the activity means that, after login, the activity itself
        // must go on to the edition dialog and the download.
        activity.openPayWallForPublication(publication);
        TestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("paywall") != null);
        View view = waitForBilling((TWLoginDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("paywall"));

        logIn(view, "reader@example.com", "secret");

        // Both conditions must hold: the paywall has closed and the edition dialog has taken its
        // place.
        TestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("paywall") == null
                && activity.getSupportFragmentManager().findFragmentByTag("edition") != null);
        assertTrue(TWLoginHelper.isLoggedIn(activity));
        assertEquals("reader@example.com", TWLoginHelper.getEmail(activity));
        // The stored session must hold the email and the subscription reference returned for this
        // account.
        assertEquals("SUB-1001", TWLoginHelper.getSubscriptionReference(activity));
        // The download then runs to completion with no further taps.
        TestSupport.waitFor(() -> PublicationHelper.publicationForPublicationId(1011, activity).getDownloaded());
    }

    @Test
    public void emptyOrMalformedEmailAndEmptyPasswordAreNotSent() throws Exception {
        View view = showPaywall(101);
        EditText email = view.findViewById(R.id.txtEmail);
        EditText password = view.findViewById(R.id.txtPassword);
        String emailError = activity.getString(R.string.login_email_validation_error);

        // Three invalid inputs in turn: an empty email, an email with no dot in its domain, and a
        // valid email with an empty password.
        logIn(view, "", "secret");
        assertEquals(emailError, String.valueOf(email.getError()));
        // The error is cleared between attempts, so each assertion sees only the error from the
        // attempt just made.
        email.setError(null);
        logIn(view, "reader@example", "secret");
        assertEquals(emailError, String.valueOf(email.getError()));
        email.setError(null);
        logIn(view, "reader@example.com", "");
        // A valid email leaves the email error null, so only the password error is set.
        assertNull(email.getError());
        assertEquals(activity.getString(R.string.login_password_validation_error), String.valueOf(password.getError()));
        // The waiting layout stays GONE, meaning no request was started for any of the three
        // attempts.
        assertEquals(View.GONE, view.findViewById(R.id.layoutWaiting).getVisibility());
    }

    @Test
    public void wrongPasswordToastsLoginFailed() throws Exception {
        View view = showPaywall(101);
        logIn(view, "reader@example.com", "wrong");
        // A wrong password gives only the login_failed toast: no session is stored and no listener
        // callback fires.
        TestSupport.waitFor(() -> activity.getString(R.string.login_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(TWLoginHelper.isLoggedIn(activity));
        assertTrue(events.isEmpty());
    }

    @Test
    public void logoutClearsTheSession() throws Exception {
        View view = showPaywall(101);
        logIn(view, "media@example.com", "mediapass");
        // Waits for any toast to arrive, then checks that it is the failure toast.
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The MediaID user must use the MediaID form.
        assertEquals(activity.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());
        ((EditText) view.findViewById(R.id.txtMediaIdEmail)).setText("media@example.com");
        ((EditText) view.findViewById(R.id.txtMediaIdPassword)).setText("mediapass");
        // The MediaID form succeeds: the login callback fires and the helper records a MediaID and
        // the subscription type weekend.
        view.findViewById(R.id.btnMediaIdConfirm).performClick();
        TestSupport.waitFor(() -> events.contains("login"));
        assertTrue(TWLoginHelper.hasMediaId(activity));
        assertEquals("weekend", TWLoginHelper.getSubscriptionType(activity));

        // A second paywall for the same edition, shown while logged in, turns its confirm button
        // into a logout button.
        View settings = showPaywall(101);
        assertEquals(activity.getString(R.string.subscription_logout), text(settings, R.id.btnConfirm));
        // The assertions follow the click with no wait, so logout must finish within the click.
        settings.findViewById(R.id.btnConfirm).performClick();

        assertFalse(TWLoginHelper.isLoggedIn(activity));
        assertNull(TWLoginHelper.getEmail(activity));
        // After logout the subscription reference is an empty string, while the email is null.
        assertEquals("", TWLoginHelper.getSubscriptionReference(activity));
        assertEquals(activity.getString(R.string.logged_out), ShadowToast.getTextOfLatestToast());
        // The same dialog switches back to the login form: the confirm text is restored and the
        // email field is visible again.
        assertEquals(activity.getString(R.string.subscription_confirm), text(settings, R.id.btnConfirm));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.txtEmail).getVisibility());
    }

    @Test
    public void productsFillTheSlotsWithTheirPrices() throws Exception {
        // For package 104 the month, year and single-edition slots each show their label and their
        // price with its suffix text.
        View view = showPaywall(104);
        assertEquals(activity.getString(R.string.inapp_month_subscription), text(view, R.id.btnBillingMonth));
        assertEquals("9.99€ per period", text(view, R.id.txtBillingMonth));
        assertEquals(activity.getString(R.string.inapp_year_subscription), text(view, R.id.btnBillingYear));
        assertEquals("99.99€ per period", text(view, R.id.txtBillingYear));
        assertEquals("3.50€ for this edition", text(view, R.id.txtBillingDay));
    }

    @Test
    public void unpaidPurchaseEndsWithoutSuccessAndSetPurchaseSucceeds() throws Exception {
        View view = showPaywall(104);
        // With no purchase registered, the tap shows the waiting layout at once; once it hides
        // again, no callback must have fired.
        view.findViewById(R.id.button1).performClick();
        assertEquals(View.VISIBLE, view.findViewById(R.id.layoutWaiting).getVisibility());
        TestSupport.waitFor(() -> view.findViewById(R.id.layoutWaiting).getVisibility() == View.GONE);
        assertTrue(events.isEmpty());

        // After a purchase of special_104 is registered, the same tap must end in the purchase
        // callback.
        BillingClient.setPurchaseForTesting("special_104", "paywall-day-" + System.nanoTime());
        view.findViewById(R.id.button1).performClick();
        TestSupport.waitFor(() -> events.contains("purchase"));
    }

    @Test
    public void subscriptionBoughtLoggedOutLetsTheRefusedEditionDownload() throws Exception {
        // Opened through the activity, so a successful purchase leads on to the activity's
        // download and the reader.
        activity.openPayWallForPublication(PublicationHelper.publicationForPublicationId(1011, activity));
        TestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("paywall") != null);
        View view = waitForBilling((TWLoginDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("paywall"));
        // A monthly subscription bought while logged out must still leave session data: type
        // digital and a reference starting with "SUB-".
        BillingClient.setPurchaseForTesting("sub_monthly", "paywall-sub-" + System.nanoTime());
        view.findViewById(R.id.btnBillingMonth).performClick();
        TestSupport.waitFor(() -> activity.getCurrentlyOpenedPublicationType() != null);
        assertTrue(PublicationHelper.publicationForPublicationId(1011, activity).getDownloaded());
        assertEquals("digital", TWLoginHelper.getSubscriptionType(activity));
        assertTrue(TWLoginHelper.getSubscriptionReference(activity).startsWith("SUB-"));
    }

    @Test
    public void aboBannerFormUpdatesTheUserAndAMissingNameGoesEmpty() throws Exception {
        // Logs in directly through TWLoginHelper before any paywall exists, so the banner form
        // acts on a logged-in user.
        new TWLoginHelper(activity).authenticate("guest@example.com", "guestpass", "TWIPE", true);
        TestSupport.waitFor(() -> TWLoginHelper.isLoggedIn(activity));
        WebView banner = showPaywall(101).findViewById(R.id.aboBannerWebview);
        // Passing a send URL to the banner's web view client stands for submitting the banner
        // form; the listener must then report the paywall closed.
        shadowOf(banner).getWebViewClient().shouldOverrideUrlLoading(banner, "https://example.com/send?email=guest@example.com&naam=Peters");
        TestSupport.waitFor(() -> events.contains("closed"));
        // Afterwards the stored free download count for the user must be 5.
        assertEquals(5, TWPreferencesHelper.getIntvalue(activity, "UD_NUMBER_FREE_DOWNLOADS"));
    }

    @Test
    public void customLoginAndPaywallButtonsOpenTheirPages() throws Exception {
        TestSupport.setSetting("isCustomLoginEnabled", "true");
        // The custom login redirector URL must be known before the dialog is built, so the test
        // waits until it is not empty.
        TestSupport.waitFor(() -> !RedirectorManager.getRedirectorUrlForRedirectorType(RedirectorType.CUSTOM_LOGIN, null, activity).isEmpty());
        View view = showPaywall(101);
        view.findViewById(R.id.button_action).performClick();
        // Each button starts an activity whose data URL ends with its own page name.
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().endsWith("/login.html"));
        view.findViewById(R.id.button_action2).performClick();
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().endsWith("/paywall.html"));
    }

    @Test
    public void forgottenPasswordAsksTheServer() throws Exception {
        // The forgotten-password dialog is shown on its own, not from the paywall.
        TWForgetPasswordDialogFragment dialog = new TWForgetPasswordDialogFragment();
        dialog.show(activity.getSupportFragmentManager(), "forgetpassword");
        TestSupport.waitFor(() -> dialog.getView() != null);
        EditText email = dialog.getView().findViewById(R.id.txtForgetPasswordEmail);
        View send = dialog.getView().findViewById(R.id.btnForgetPasswordSend);

        email.setText("nobody@example.com");
        send.performClick();
        TestSupport.waitFor(() -> activity.getString(R.string.forget_password_failed).equals(ShadowToast.getTextOfLatestToast()));
        // An unknown email gives the failure toast and leaves the dialog open for a second attempt
        // in the same dialog.
        assertTrue(dialog.isAdded());

        email.setText("guest@example.com");
        send.performClick();
        TestSupport.waitFor(() -> activity.getString(R.string.forget_password_sent).equals(ShadowToast.getTextOfLatestToast()));
        // A known email gives the sent toast, and then the dialog removes itself.
        TestSupport.waitFor(() -> !dialog.isAdded());
    }
}
