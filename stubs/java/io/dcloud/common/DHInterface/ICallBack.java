package io.dcloud.common.DHInterface;

/**
 * Stand-in for the host app runtime's ICallBack (not served, not rebuilt).
 */
public interface ICallBack {
    Object onCallBack(int pType, Object pArgs);
}
