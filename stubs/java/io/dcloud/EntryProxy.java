package io.dcloud;

import io.dcloud.common.DHInterface.IMgr;

/**
 * Stand-in for the host app runtime's EntryProxy (not served, not rebuilt): its core handler
 * runs no managers here, so every event is answered with null.
 */
public class EntryProxy {
    private static final EntryProxy instance = new EntryProxy();

    public static EntryProxy getInstnace() {
        return instance;
    }

    public EntryProxy getCoreHandler() {
        return this;
    }

    public Object dispatchEvent(IMgr.MgrType pEventType, int pEventAction, Object pArgs) {
        return null;
    }
}
