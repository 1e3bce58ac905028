package io.dcloud.common.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Replacement for the host app runtime's ThreadPool (not served): single-thread tasks run in
 * order on one worker thread.
 */
public class ThreadPool {
    private static final ThreadPool instance = new ThreadPool();
    private final ExecutorService singleThread = Executors.newSingleThreadExecutor();

    public static ThreadPool self() {
        return instance;
    }

    public void addSingleThreadTask(Runnable task) {
        singleThread.execute(task);
    }
}
