package com.ixtazo.twpublishing.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;

/**
 * Calls the publishing server, whose address is a setting.
 */
public class TWApiClient {

    private final Context mContext;

    public TWApiClient(Context context) {
        mContext = context.getApplicationContext();
    }

    public static String getApiUrl(Context context) {
        return TWAppManager.getApiUrl(context);
    }

    /**
     * The query parameters naming the logged-in user's session (0 when nobody is logged in).
     */
    public static String userParameters(Context context) {
        return "userId=" + TWPreferencesHelper.getIntvalue(context, "UD_USER_ID")
                + "&sessionId=" + TWPreferencesHelper.getIntvalue(context, "UD_SESSION_ID");
    }

    /**
     * GETs the URL and hands its answer, parsed to the type, to the listener on the main thread;
     * without a network connection the listener hears of the failure at once.
     */
    public <T> void executeAsync(String url, Class<T> type, final RecurrentAndroidQuery.RecurrentQueryListener<T> listener) {
        if (!TWUtils.haveNetworkConnection(mContext)) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onQueryFailure();
                }
            });
            return;
        }
        new RecurrentAndroidQuery<>(url, type, listener).execute();
    }
}
