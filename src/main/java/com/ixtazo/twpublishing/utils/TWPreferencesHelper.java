package com.ixtazo.twpublishing.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixtazo.twpublishing.api.TWDownloadHelper;

/**
 * The values the app keeps between runs, in one SharedPreferences file.
 */
public class TWPreferencesHelper {

    private static final String PREFERENCES_NAME = "TWPreferences";

    public static final String DOWNLOAD_ID = "UD_DOWNLOAD_ID";
    public static final String DOWNLOAD_TOKEN = "UD_DOWNLOAD_TOKEN";
    public static final String REGIO_NAME = "UD_REGIO_NAME";
    public static final String REPLICA_PAGE_MODE = "UD_REPLICA_PAGE_MODE";
    public static final String PREFERED_READER = "UD_PREFERED_READER";

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static int getIntvalue(Context context, String key) {
        return preferences(context).getInt(key, 0);
    }

    public static void saveIntValue(Context context, int value, String key) {
        preferences(context).edit().putInt(key, value).apply();
    }

    public static String getStringValue(Context context, String key) {
        return preferences(context).getString(key, null);
    }

    public static void saveStringValue(Context context, String value, String key) {
        preferences(context).edit().putString(key, value).apply();
    }

    /**
     * "0" while no download has been prepared.
     */
    public static String getDownloadID(Context context) {
        return preferences(context).getString(DOWNLOAD_ID, "0");
    }

    public static String getDownloadToken(Context context) {
        return preferences(context).getString(DOWNLOAD_TOKEN, "");
    }

    public static int getReplicaPageMode(Context context) {
        return getIntvalue(context, REPLICA_PAGE_MODE);
    }

    public static String getRegioName(Context context) {
        return preferences(context).getString(REGIO_NAME, "");
    }

    public static TWDownloadHelper.DownloadMode getPreferredReaderVersion(Context context) {
        return TWDownloadHelper.DownloadMode.values()[getIntvalue(context, PREFERED_READER)];
    }
}
