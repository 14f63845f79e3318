package com.ixtazo.twpublishing.utils;

import android.content.Context;
import android.widget.Toast;

public class TWToastUtil {

    public static void showTWToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
    }

    public static void showTWToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
