// Replacement for the com.fuzz.android toolkit's FZLog, written from this app's calls.
package com.fuzz.android.util;

import android.util.Log;

/**
 * Debug logging.
 */
public class FZLog {

    /** Logs msg at debug level; a null message is logged as "null". */
    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }
}
