/*
 * Sets the contract every consent manager follows. A subclass is set up with the application and
 * an SDK key, shows the consent notice when asked, and reports through the callbacks what may be
 * collected and whether consent is still needed.
 */
package com.ixtazo.twpublishing.utils.consent;

import android.app.Application;

import androidx.appcompat.app.AppCompatActivity;

public abstract class BaseConsentManager {

    public interface ShouldCollectDataCallback {
        void onShouldCollectData(ConsentPermissions permissions);
    }

    public interface ShouldConsentBeCollectedCallback {
        void onShouldConsentBeCollected(boolean shouldBeCollected);
    }

    protected abstract void setup(Application application, String sdkKey);

    public abstract void showConsentUI(AppCompatActivity activity, boolean forceShow);

    public abstract void observeShouldConsentBeCollected(ShouldConsentBeCollectedCallback callback);
}
