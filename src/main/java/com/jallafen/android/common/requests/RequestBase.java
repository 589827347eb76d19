package com.jallafen.android.common.requests;

import com.jallafen.android.common.utils.BackgroundExecutor;

/**
 * Base of the request wrappers: hands results back to the main thread.
 */
public class RequestBase {

    protected static void processOnForeground(Runnable runnable) {
        BackgroundExecutor.processOnForeground(runnable);
    }
}
