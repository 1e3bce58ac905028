package io.dcloud.common.DHInterface;

import android.content.Context;

/**
 * Stand-in for the host app runtime's AbsMgr (not served, not rebuilt): a manager of the host,
 * which the host subclasses.
 */
public abstract class AbsMgr implements IMgr {
    public abstract Context getContext();

    public abstract Object processEvent(MgrType pEventType, int pEventAction, Object pArgs);
}
