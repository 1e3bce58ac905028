package io.dcloud;

import android.content.Context;

/**
 * Replacement for the host app runtime's PdrR (not served): a resource id by type and name.
 */
public class PdrR {
    public static int getInt(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
