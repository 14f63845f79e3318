/*
 * Wraps one consent backend, chosen from the app configuration, and forwards setup, consent UI
 * display and consent observation to it. The backend reports permission sets through one shared
 * callback. When a set changes, the callback switches each analytics and crash-reporting tool on
 * or off and caches the set, which isSharingConsentGranted then reads. initialize must run before
 * getInstance, which otherwise throws IllegalStateException.
 */
package com.ixtazo.twpublishing.utils.consent;

import android.app.Application;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.ixtazo.twpublishing.analytics.FirebaseManager;
import com.ixtazo.twpublishing.analytics.TWAnalyticsCIM;
import com.ixtazo.twpublishing.analytics.TWAnalyticsXiti;
import com.ixtazo.twpublishing.analytics.TWDreAnalyticsAsync;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.utils.AnalyticsUtils;

public class ConsentManager extends BaseConsentManager {

    /**
     * Holds the instance built by initialize; it stays null until then, and getInstance throws
     * IllegalStateException while it is null.
     */
    private static ConsentManager INSTANCE;

    private final BaseConsentManager consentManagerImpl;
    private final Application application;
    private final BaseConsentManager.ShouldCollectDataCallback shouldCollectDataCallback;

    /**
     * Holds the last permission set the backend delivered; it is null until the first delivery.
     */
    private ConsentPermissions mConsentPermissions = null;

    private ConsentManager(Application application) {
        this.application = application;
        // The callback is built before the backend is chosen, because both backend constructors
        // receive it.
        this.shouldCollectDataCallback = permissions -> {
            // Only a set that differs from the cached one is applied, so a repeated identical set
            // leaves every tool untouched.
            if (!permissions.equals(mConsentPermissions)) {
                mConsentPermissions = permissions;
                AnalyticsUtils.getInstance(this.application.getApplicationContext())
                        .setEnabled(permissions.hasPermission(PermissionType.GOOGLE_ANALYTICS));
                FirebaseManager.getInstance()
                        .setAnalyticsEnabled(permissions.hasPermission(PermissionType.FIREBASE_ANALYTICS));
                FirebaseCrashlytics.getInstance()
                        .setCrashlyticsCollectionEnabled(permissions.hasPermission(PermissionType.FIREBASE_CRASHLYTICS));
                // Xiti takes the negation, so granting XITI passes false to setCnil and refusing
                // it passes true.
                TWAnalyticsXiti.getInstance().setCnil(!permissions.hasPermission(PermissionType.XITI));
                TWAnalyticsCIM.getInstance().setEnabled(permissions.hasPermission(PermissionType.CIM));
                // DRE analytics is initialized or torn down only when it is enabled for this
                // application; otherwise this permission changes nothing.
                if (TWDreAnalyticsAsync.isDreAnalyticsEnabled(this.application)) {
                    if (permissions.hasPermission(PermissionType.DRE_ANALYTICS)) {
                        TWDreAnalyticsAsync.init(this.application);
                        TWDreAnalyticsAsync.enableActivityTracking();
                    } else {
                        TWDreAnalyticsAsync.deinit();
                        TWDreAnalyticsAsync.disableActivityTracking();
                    }
                }
            }
        };
        ConsentType consentManagerType = TWAppManager.getConsentManagerType(application);
        String consentManagerSdkKey = TWAppManager.getConsentManagerSdkKey(application);
        // Any configured type other than DIDOMI falls back to NoConsentManager.
        switch (consentManagerType) {
            case DIDOMI:
                consentManagerImpl = new DidomiConsentManager(shouldCollectDataCallback);
                break;
            default:
                consentManagerImpl = new NoConsentManager(shouldCollectDataCallback);
        }
        // setup delegates to consentManagerImpl, so it must run after the switch has assigned it.
        setup(application, consentManagerSdkKey);
    }

    /**
     * To be used to initialize the instance of the Consent Manager, it also start the config.
     *
     * @param application The application which is going to be started
     */
    public static void initialize(Application application) {
        // Calling this again replaces the instance with a new one, which builds and sets up a new
        // backend.
        INSTANCE = new ConsentManager(application);
    }

    public static ConsentManager getInstance() {
        if (INSTANCE == null) {
            throw new IllegalStateException("ConsentManager is not initialized");
        }
        return INSTANCE;
    }

    @Override
    protected void setup(Application application, String sdkKey) {
        consentManagerImpl.setup(application, sdkKey);
    }

    @Override
    public void showConsentUI(AppCompatActivity activity, boolean forceShow) {
        consentManagerImpl.showConsentUI(activity, forceShow);
    }

    @Override
    public void observeShouldConsentBeCollected(ShouldConsentBeCollectedCallback callback) {
        consentManagerImpl.observeShouldConsentBeCollected(callback);
    }

    public boolean isSharingConsentGranted() {
        // Returns false until the backend has delivered a permission set.
        return mConsentPermissions != null ? mConsentPermissions.hasPermission(PermissionType.SHARING) : false;
    }
}
