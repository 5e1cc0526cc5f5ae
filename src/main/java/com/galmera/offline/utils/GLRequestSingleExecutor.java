/*
 * Shared single-thread executor: tasks run one at a time in the order they are submitted.
 */
package com.galmera.offline.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs requests one after another on a single background thread.
 */
public class GLRequestSingleExecutor {
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static void doAsync(Runnable request) {
        executor.execute(request);
    }
}
