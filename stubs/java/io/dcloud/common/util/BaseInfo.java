package io.dcloud.common.util;

import android.content.Context;

/**
 * Stand-in for the host app runtime's BaseInfo (not served, not rebuilt): this module runs only in
 * the standard debug base, whose boot app is sDefaultBootApp.
 */
public class BaseInfo {
    public static String sDefaultBootApp = "__UNI__BOOT";
    public static boolean isFirstRun = true;

    public static boolean isBase(Context context) {
        return true;
    }

    public static boolean isStandardBase(Context context) {
        return true;
    }
}
