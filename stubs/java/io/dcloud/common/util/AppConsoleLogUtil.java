package io.dcloud.common.util;

/**
 * Stand-in for the host app runtime's AppConsoleLogUtil (not served, not rebuilt): the host's
 * console writes each line through i, which hands it to the watcher.
 */
public class AppConsoleLogUtil {
    private static DCAPPLogWatcher watcher;

    public interface DCAPPLogWatcher {
        void i(String tag, String msg);
    }

    public static void setWatcher(DCAPPLogWatcher logWatcher) {
        watcher = logWatcher;
    }

    public static void i(String tag, String msg) {
        DCAPPLogWatcher current = watcher;
        if (current != null) {
            current.i(tag, msg);
        }
    }
}
