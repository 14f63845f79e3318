package com.ixtazo.twpublishing.utils.consent;

import android.app.Application;

import androidx.appcompat.app.AppCompatActivity;

import java.util.EnumSet;

/**
 * Used when the app has no consent platform: every permission is granted at setup.
 */
public class NoConsentManager extends BaseConsentManager {

    private final ShouldCollectDataCallback mCallback;

    public NoConsentManager(ShouldCollectDataCallback callback) {
        mCallback = callback;
    }

    @Override
    protected void setup(Application application, String sdkKey) {
        mCallback.onShouldCollectData(new ConsentPermissions(EnumSet.allOf(PermissionType.class)));
    }

    @Override
    public void showConsentUI(AppCompatActivity activity, boolean forceShow) {
        // No consent platform, so no notice to show.
    }

    @Override
    public void observeShouldConsentBeCollected(ShouldConsentBeCollectedCallback callback) {
        callback.onShouldConsentBeCollected(false);
    }
}
