/*
 * Starts a purchase of a content package built from JSON and records the listener events. The test
 * passes when loading is shown and then hidden with no success callback, which is how an unpaid
 * purchase is expected to end.
 */
package com.ixtazo.twpublishing.billing;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.ixtazo.twpublishing.api.TestSupport;
import com.ixtazo.twpublishing.dao.ContentPackage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TWDayInAppPurchaseHelperTest {

    private final List<Object> events = new ArrayList<>();
    private TWDayInAppPurchaseHelper helper;
    private ContentPackage special;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        // A plain Activity through its full setup() lifecycle is enough to host the helper.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // org.json accepts the unquoted keys and single-quoted values used here. The package id,
        // price and store product id are the fields the purchase reads.
        special = ContentPackage.fromJson(new JSONObject("{ContentPackageID:104, ContentPackageName:'Jaaroverzicht 2026',"
                + " ContentPackageFormat:'Extra', ContentPackagePrice:'3.5', ContentPackageiTunesID:'special_104'}"));
        helper = new TWDayInAppPurchaseHelper(activity);
        helper.setOnPurchaseDayProductListener(new TWDayInAppPurchaseHelper.onPurchaseDayProductListener() {
            @Override
            public void onShowLoading(boolean isLoading) {
                events.add(isLoading);
            }

            @Override
            public void onInAppPurchaseSuccess(ContentPackage contentPackage) {
                events.add(contentPackage);
            }
        });
    }

    @Test
    public void unpaidPurchaseEndsCancelled() throws Exception {
        helper.purchaseDayContentPackage(special);
        // Waits for two events. A success callback would add the package to the log and break the
        // list comparison below.
        TestSupport.waitFor(() -> events.size() == 2);
        // Expects loading on, then loading off, and nothing else.
        assertEquals(List.of(true, false), events);
    }
}
