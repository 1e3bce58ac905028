package io.dcloud.common.util;

import android.content.Context;
import android.provider.Settings;

/**
 * Stand-in for the host app runtime's TelephonyUtil (not served, not rebuilt): the device id is
 * the Android id.
 */
public class TelephonyUtil {
    public static String getIMEI(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
