package com.jallafen.android.common.requests;

import android.os.Handler;
import android.os.Looper;

/**
 * Base of the request wrappers: hands results back to the main thread.
 */
public class RequestBase {

    protected static void processOnForeground(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
