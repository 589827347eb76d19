package com.jallafen.android.common.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work off the UI thread on one shared background thread (so jobs run in the order they were
 * queued), and hands results back to the main looper.
 */
public class BackgroundExecutor {

    private static final ExecutorService sBackground = Executors.newSingleThreadExecutor();
    private static Handler sForeground;

    public static void processOnBackground(Runnable runnable) {
        sBackground.execute(runnable);
    }

    public static synchronized void processOnForeground(Runnable runnable) {
        if (sForeground == null) {
            sForeground = new Handler(Looper.getMainLooper());
        }
        sForeground.post(runnable);
    }
}
