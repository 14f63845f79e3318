package com.ixtazo.twpublishing.api;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import org.json.JSONObject;

import java.util.Map;

/**
 * The server's redirector pages (FAQ, forgotten password, custom login and paywall, abo banner):
 * fetched at the start and kept per type in the preferences.
 */
public class RedirectorManager {

    private static final String TAG = "RedirectorManager";
    private static final String KEY_PREFIX = "UD_REDIRECTOR_";

    public enum RedirectorType {
        FAQ,
        PASSWORD_FORGOTTEN,
        PASSWORD_FORGOTTEN_MEDIAID,
        CUSTOM_LOGIN,
        CUSTOM_PAYWALL,
        ABOBANNER
    }

    /**
     * Gets the server's redirector pages, which getRedirectorUrlForRedirectorType then answers from.
     * A type the answer lacks loses its page; without an answer the kept pages stay.
     */
    public static void refreshRedirectors(Context context) {
        final Context appContext = context.getApplicationContext();
        String url = TWApiClient.getApiUrl(appContext) + "Redirector/RedirectorService.svc/json/GetRedirectors";
        new TWApiClient(appContext).executeAsync(url, JSONObject.class, new RecurrentAndroidQuery.RecurrentQueryListener<JSONObject>() {
            @Override
            public void onQuerySuccess(JSONObject json) {
                for (RedirectorType type : RedirectorType.values()) {
                    String page = json.isNull(type.name()) ? null : json.optString(type.name());
                    TWPreferencesHelper.saveStringValue(appContext, page, KEY_PREFIX + type.name());
                }
            }

            @Override
            public void onQueryFailure() {
                Log.w(TAG, "No redirectors from the server");
            }
        });
    }

    /**
     * The page's URL, with each "{key}" of the parameters (when given) replaced by its encoded
     * value; "" when the type has no page.
     */
    public static String getRedirectorUrlForRedirectorType(RedirectorType type, Map<String, String> parameters, Context context) {
        String url = TWPreferencesHelper.getStringValue(context, KEY_PREFIX + type.name());
        if (url == null) {
            return "";
        }
        if (parameters != null) {
            for (Map.Entry<String, String> parameter : parameters.entrySet()) {
                url = url.replace("{" + parameter.getKey() + "}", Uri.encode(parameter.getValue() != null ? parameter.getValue() : ""));
            }
        }
        return url;
    }
}
