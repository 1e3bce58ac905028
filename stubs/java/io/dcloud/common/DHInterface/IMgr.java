package io.dcloud.common.DHInterface;

/**
 * Stand-in for the host app runtime's IMgr (not served, not rebuilt): the kinds of manager that
 * events go to.
 */
public interface IMgr {
    enum MgrType {
        AppMgr, WindowMgr
    }
}
