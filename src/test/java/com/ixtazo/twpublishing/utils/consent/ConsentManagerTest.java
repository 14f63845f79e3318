package com.ixtazo.twpublishing.utils.consent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.ixtazo.twpublishing.analytics.FirebaseManager;
import com.ixtazo.twpublishing.analytics.TWAnalyticsCIM;
import com.ixtazo.twpublishing.analytics.TWAnalyticsXiti;
import com.ixtazo.twpublishing.analytics.TWDreAnalyticsAsync;
import com.ixtazo.twpublishing.api.TestSupport;
import com.ixtazo.twpublishing.utils.AnalyticsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConsentManagerTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void withoutConsentPlatformEverythingIsEnabled() {
        // The application's start already ran ConsentManager.initialize with the default NONE.
        assertTrue(ConsentManager.getInstance().isSharingConsentGranted());
        assertServices(true);
        assertFalse(shouldConsentBeCollected());

        AnalyticsUtils.getInstance(mApp).trackPageView("Help");
        assertEquals("[pageview Help]", AnalyticsUtils.getInstance(mApp).getSentHits().toString());
        Robolectric.buildActivity(AppCompatActivity.class).setup();
        assertEquals("screen=AppCompatActivity", last(TWDreAnalyticsAsync.getSentHits()));
    }

    @Test
    public void didomiNoticeSwitchesEveryService() {
        startWithDidomi();
        // Nothing collected before the notice is answered.
        assertTrue(shouldConsentBeCollected());
        assertServices(false);
        assertFalse(ConsentManager.getInstance().isSharingConsentGranted());
        List<String> firebaseEvents = FirebaseManager.getInstance().getSentEvents();
        AnalyticsUtils.getInstance(mApp).trackPageView("Help");
        FirebaseManager.getInstance().logStaticScreen("Paywall");
        TWAnalyticsXiti.getInstance().sendScreenView("Aide");
        assertTrue(AnalyticsUtils.getInstance(mApp).getSentHits().isEmpty());
        assertEquals(firebaseEvents, FirebaseManager.getInstance().getSentEvents());
        assertTrue(last(TWAnalyticsXiti.getInstance().getSentHits()).endsWith("visitor=anonymous"));

        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        answerNotice(activity, false, DialogInterface.BUTTON_POSITIVE);
        assertServices(true);
        assertTrue(ConsentManager.getInstance().isSharingConsentGranted());
        assertFalse(shouldConsentBeCollected());
        TWAnalyticsXiti.getInstance().sendScreenView("Aide");
        assertFalse(last(TWAnalyticsXiti.getInstance().getSentHits()).endsWith("visitor=anonymous"));

        // Answered: the notice is not shown again unless forced.
        int shown = ShadowDialog.getShownDialogs().size();
        ConsentManager.getInstance().showConsentUI(activity, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());

        // The same permissions again are not re-applied.
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(false);
        answerNotice(activity, true, DialogInterface.BUTTON_POSITIVE);
        assertFalse(FirebaseCrashlytics.getInstance().isCrashlyticsCollectionEnabled());

        answerNotice(activity, true, DialogInterface.BUTTON_NEGATIVE);
        assertServices(false);
        assertFalse(ConsentManager.getInstance().isSharingConsentGranted());
    }

    @Test
    public void dreUntouchedWhenDisabledInSettings() {
        TestSupport.setSetting("isDreAnalyticsEnabled", "false");
        startWithDidomi();
        // The refused consent switches the others off but leaves DRE as the start left it.
        assertFalse(FirebaseManager.getInstance().isAnalyticsEnabled());
        assertTrue(TWDreAnalyticsAsync.isInitialized());
        assertTrue(TWDreAnalyticsAsync.isActivityTrackingEnabled());
    }

    private void startWithDidomi() {
        TestSupport.setSetting("getConsentManagerType", "DIDOMI");
        ConsentManager.initialize(mApp);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void answerNotice(AppCompatActivity activity, boolean forceShow, int button) {
        ConsentManager.getInstance().showConsentUI(activity, forceShow);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        notice.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean shouldConsentBeCollected() {
        boolean[] due = {false};
        ConsentManager.getInstance().observeShouldConsentBeCollected(shouldBeCollected -> due[0] = shouldBeCollected);
        shadowOf(Looper.getMainLooper()).idle();
        return due[0];
    }

    private void assertServices(boolean enabled) {
        assertEquals(enabled, AnalyticsUtils.getInstance(mApp).isEnabled());
        assertEquals(enabled, FirebaseManager.getInstance().isAnalyticsEnabled());
        assertEquals(enabled, FirebaseCrashlytics.getInstance().isCrashlyticsCollectionEnabled());
        assertEquals(enabled, !TWAnalyticsXiti.getInstance().isCnil());
        assertEquals(enabled, TWAnalyticsCIM.getInstance().isEnabled());
        assertEquals(enabled, TWDreAnalyticsAsync.isInitialized());
        assertEquals(enabled, TWDreAnalyticsAsync.isActivityTrackingEnabled());
    }

    private static String last(List<String> hits) {
        return hits.get(hits.size() - 1);
    }
}
