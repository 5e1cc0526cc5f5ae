/*
 * Shared cached pool: requests run concurrently, idle threads are reused, and new threads are made
 * as needed.
 */
package com.galmera.offline.gameplus.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs requests on a pool of background threads.
 */
public class GLRequestExecutor {
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public static void doAsync(Runnable request) {
        executor.execute(request);
    }
}
