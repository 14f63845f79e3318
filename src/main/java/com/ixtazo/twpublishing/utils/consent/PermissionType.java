/*
 * Lists the features that need user consent. Each feature carries two Android array resource ids,
 * one for its consent purposes and one for its vendors.
 */
package com.ixtazo.twpublishing.utils.consent;

import com.ixtazo.twpublishing.R;

public enum  PermissionType {
    /**
     * The first argument is the purposes array and the second the vendors array, in the same order
     * as the constructor.
     */
    GOOGLE_ANALYTICS(R.array.consent_google_analytics_purposes, R.array.consent_google_analytics_vendors),
    XITI(R.array.consent_xiti_purposes, R.array.consent_xiti_vendors),
    FIREBASE_ANALYTICS(R.array.consent_firebase_analytics_purposes, R.array.consent_firebase_analytics_vendors),
    FIREBASE_CRASHLYTICS(R.array.consent_firebase_crashlytics_purposes, R.array.consent_firebase_crashlytics_vendors),
    DRE_ANALYTICS(R.array.consent_dre_analytics_purposes, R.array.consent_dre_analytics_vendors),
    SHARING(R.array.consent_sharing_purposes, R.array.consent_sharing_vendors),
    CIM(R.array.consent_cim_analytics_purposes, R.array.consent_cim_analytics_vendors)
    ;

    /**
     * Resource id of the array that lists the purposes this feature's consent covers.
     */
    private final int purposeRes;
    /**
     * Resource id of the array that lists the vendors this feature's consent covers.
     */
    private final int vendorRes;

    PermissionType(int purposeRes, int vendorRes) {
        this.purposeRes = purposeRes;
        this.vendorRes = vendorRes;
    }

    public int getPurposeRes() {
        return purposeRes;
    }

    public int getVendorRes() {
        return vendorRes;
    }
}
