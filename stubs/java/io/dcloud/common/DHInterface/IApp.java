package io.dcloud.common.DHInterface;

/**
 * Stand-in for the host app runtime's IApp (not served, not rebuilt): an app the host runs.
 */
public interface IApp {
}
