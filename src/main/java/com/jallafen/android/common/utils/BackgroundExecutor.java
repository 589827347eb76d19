package com.jallafen.android.common.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work off the UI thread on one shared background thread, so jobs run in the order they were
 * queued.
 */
public class BackgroundExecutor {

    private static final ExecutorService sBackground = Executors.newSingleThreadExecutor();

    public static void processOnBackground(Runnable runnable) {
        sBackground.execute(runnable);
    }
}
