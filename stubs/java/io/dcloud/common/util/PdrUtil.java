package io.dcloud.common.util;

/**
 * Replacement for the host app runtime's PdrUtil (not served): the one helper that this module calls.
 */
public class PdrUtil {
    public static boolean isEmpty(Object pObj) {
        return pObj == null || pObj.toString().length() == 0;
    }
}
