package com.velrorio.raja_blmlih;

import android.content.Context;

/**
 * The app's name, the fallback text for sharing.
 */
public class AppInfo {

    /** The string resource id of the app's label. */
    public static int getLabelResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int labelRes) {
        if (labelRes > 0) {
            return context.getString(labelRes);
        }
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
