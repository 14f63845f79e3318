/*
 * Connects the Didomi SDK to the app's permission types. setup reads each type's purpose and
 * vendor id arrays from resources and starts the SDK with their union. It then registers
 * applyConsent, which turns the SDK's enabled ids into a ConsentPermissions and passes it to the
 * single callback given at construction. showConsentUI and observeShouldConsentBeCollected both
 * wait for onReady, so they can be called before the SDK has finished starting.
 */
package com.ixtazo.twpublishing.utils.consent;

import android.app.Application;
import android.content.res.Resources;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import io.didomi.sdk.Didomi;

/**
 * Consent through the Didomi platform. A permission is granted when all purposes and all vendors
 * of its two arrays are enabled; the permissions reach the callback when the SDK is ready and
 * again on every consent change.
 */
public class DidomiConsentManager extends BaseConsentManager {

    private static final String TAG = "DidomiConsentManager";

    private final ShouldCollectDataCallback mCallback;
    /**
     * Set only in setup. ids reads through it, so setup must run before applyConsent or ids is
     * reached.
     */
    private Resources mResources;

    public DidomiConsentManager(ShouldCollectDataCallback callback) {
        mCallback = callback;
    }

    @Override
    protected void setup(Application application, String sdkKey) {
        mResources = application.getResources();
        // The notice asks about every purpose and vendor the permissions name.
        Set<String> purposeIds = new HashSet<>();
        Set<String> vendorIds = new HashSet<>();
        // Two types that share an id add it once, because the HashSets drop duplicates.
        for (PermissionType type : PermissionType.values()) {
            purposeIds.addAll(ids(type.getPurposeRes()));
            vendorIds.addAll(ids(type.getVendorRes()));
        }
        Didomi didomi = Didomi.getInstance();
        didomi.initialize(application, sdkKey, purposeIds, vendorIds);
        // The change listener and onReady both call applyConsent, so the callback can fire several
        // times: once when the SDK is ready and again after each change.
        didomi.addConsentChangedListener(this::applyConsent);
        didomi.onReady(this::applyConsent);
    }

    private void applyConsent() {
        Didomi didomi = Didomi.getInstance();
        Set<String> enabledPurposes = didomi.getEnabledPurposeIds();
        Set<String> enabledVendors = didomi.getEnabledVendorIds();
        Set<PermissionType> granted = EnumSet.noneOf(PermissionType.class);
        for (PermissionType type : PermissionType.values()) {
            // containsAll on an empty list is true, so a type with empty arrays is always granted.
            // A type with purposes {p1, p2} and vendor {v1} is granted only when p1, p2 and v1 are
            // all enabled, and it is dropped if p2 alone is off.
            if (enabledPurposes.containsAll(ids(type.getPurposeRes()))
                    && enabledVendors.containsAll(ids(type.getVendorRes()))) {
                granted.add(type);
            }
        }
        ConsentPermissions permissions = new ConsentPermissions(granted);
        Log.d(TAG, "Consent gives " + permissions);
        mCallback.onShouldCollectData(permissions);
    }

    private List<String> ids(int arrayRes) {
        // Arrays.asList gives a fixed-size view. Callers only read it or pass it to addAll and
        // containsAll.
        return Arrays.asList(mResources.getStringArray(arrayRes));
    }

    @Override
    public void showConsentUI(AppCompatActivity activity, boolean forceShow) {
        Didomi didomi = Didomi.getInstance();
        didomi.onReady(() -> {
            // forceShow shows the notice again even when the SDK says consent is already
            // collected.
            if (forceShow || didomi.shouldConsentBeCollected()) {
                didomi.showNotice(activity);
            }
        });
    }

    @Override
    public void observeShouldConsentBeCollected(ShouldConsentBeCollectedCallback callback) {
        Didomi didomi = Didomi.getInstance();
        // The callback is answered once, after the SDK is ready, and later consent changes are not
        // reported through it.
        didomi.onReady(() -> callback.onShouldConsentBeCollected(didomi.shouldConsentBeCollected()));
    }
}
