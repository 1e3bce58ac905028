package io.dcloud.common.util.net.http;

/**
 * Stand-in for the host app runtime's IServer (not served, not rebuilt): a server the host's net
 * manager starts and stops.
 */
public interface IServer {
    void start();

    void stop();
}
