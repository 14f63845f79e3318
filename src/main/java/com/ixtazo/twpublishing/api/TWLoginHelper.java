package com.ixtazo.twpublishing.api;

import android.content.Context;
import android.net.Uri;

import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import org.json.JSONObject;

/**
 * Logs a user in with the server and keeps the session (user and session ids, email,
 * subscription, MediaID, provider) in the preferences, where the static readers find it.
 */
public class TWLoginHelper {

    public static final String PROVIDER_MEDIAID = "MEDIAID";

    private static final String USER_ID = "UD_USER_ID";
    private static final String SESSION_ID = "UD_SESSION_ID";
    private static final String EMAIL = "UD_EMAIL";
    private static final String SUBSCRIPTION_REFERENCE = "UD_SUBSCRIPTION_REFERENCE";
    private static final String SUBSCRIPTION_TYPE = "UD_SUBSCRIPTION_TYPE";
    private static final String HAS_MEDIA_ID = "UD_HAS_MEDIA_ID";
    private static final String PROVIDER = "UD_PROVIDER";

    public interface onSubscriptionsHelperListener {
        void onLoginResult();

        /**
         * @param exception the server's error (code and message), or one without a code when the
         *                  server did not answer
         */
        void onApiException(TWApiException exception);
    }

    private final Context mContext;
    private onSubscriptionsHelperListener mListener;

    public TWLoginHelper(Context context) {
        mContext = context.getApplicationContext();
    }

    public void setOnSubscriptionsHelperListener(onSubscriptionsHelperListener listener) {
        mListener = listener;
    }

    /**
     * Asks the server's Login; with storeSession the session is kept on success.
     */
    public void authenticate(String email, String password, final String providerKey, final boolean storeSession) {
        String url = TWApiClient.getApiUrl(mContext) + "Session/SessionService.svc/json/Login?email=" + Uri.encode(email)
                + "&password=" + Uri.encode(password) + "&provider=" + Uri.encode(providerKey);
        new TWApiClient(mContext).executeAsync(url, JSONObject.class, new RecurrentAndroidQuery.RecurrentQueryListener<JSONObject>() {
            @Override
            public void onQuerySuccess(JSONObject json) {
                TWApiException exception = TWApiException.fromJson(json);
                if (exception != null) {
                    failed(exception);
                    return;
                }
                if (storeSession) {
                    TWPreferencesHelper.saveIntValue(mContext, json.optInt("UserID"), USER_ID);
                    TWPreferencesHelper.saveIntValue(mContext, json.optInt("SessionID"), SESSION_ID);
                    TWPreferencesHelper.saveStringValue(mContext, stringOrNull(json, "Email"), EMAIL);
                    TWPreferencesHelper.saveIntValue(mContext, json.optBoolean("HasMediaId") ? 1 : 0, HAS_MEDIA_ID);
                    TWPreferencesHelper.saveStringValue(mContext, providerKey, PROVIDER);
                    saveSubscription(mContext, stringOrNull(json, "SubscriptionReference"), stringOrNull(json, "SubscriptionType"));
                }
                if (mListener != null) {
                    mListener.onLoginResult();
                }
            }

            @Override
            public void onQueryFailure() {
                failed(new TWApiException(null, "no answer from the server"));
            }

            private void failed(TWApiException exception) {
                if (mListener != null) {
                    mListener.onApiException(exception);
                }
            }
        });
    }

    static String stringOrNull(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }

    /**
     * Keeps the subscription the server gave (at login or after a store subscription).
     */
    static void saveSubscription(Context context, String reference, String type) {
        TWPreferencesHelper.saveStringValue(context, reference, SUBSCRIPTION_REFERENCE);
        TWPreferencesHelper.saveStringValue(context, type, SUBSCRIPTION_TYPE);
    }

    public static boolean isLoggedIn(Context context) {
        return TWPreferencesHelper.getIntvalue(context, USER_ID) != 0 && TWPreferencesHelper.getIntvalue(context, SESSION_ID) != 0;
    }

    public static void logoutUser(Context context) {
        TWPreferencesHelper.saveIntValue(context, 0, USER_ID);
        TWPreferencesHelper.saveIntValue(context, 0, SESSION_ID);
        TWPreferencesHelper.saveStringValue(context, null, EMAIL);
        TWPreferencesHelper.saveIntValue(context, 0, HAS_MEDIA_ID);
        TWPreferencesHelper.saveStringValue(context, null, PROVIDER);
        saveSubscription(context, null, null);
    }

    /**
     * The logged-in user's email, or null.
     */
    public static String getEmail(Context context) {
        return TWPreferencesHelper.getStringValue(context, EMAIL);
    }

    /**
     * The subscription's reference, or an empty string when there is none.
     */
    public static String getSubscriptionReference(Context context) {
        String reference = TWPreferencesHelper.getStringValue(context, SUBSCRIPTION_REFERENCE);
        return reference != null ? reference : "";
    }

    public static String getSubscriptionType(Context context) {
        return TWPreferencesHelper.getStringValue(context, SUBSCRIPTION_TYPE);
    }

    /**
     * Whether the MediaID login is offered: when logged in, whether the user has a MediaID;
     * when not, whenever the main form does not already log in with MediaID.
     */
    public static boolean hasMediaId(Context context) {
        if (isLoggedIn(context)) {
            return TWPreferencesHelper.getIntvalue(context, HAS_MEDIA_ID) == 1;
        }
        return !PROVIDER_MEDIAID.equalsIgnoreCase(getPrimaryAuthenticationProvider(context));
    }

    /**
     * The provider the main login form uses (a setting, such as "TWIPE").
     */
    public static String getPrimaryAuthenticationProvider(Context context) {
        return TWAppManager.getPrimaryAuthenticationProvider(context);
    }
}
