// Replacement for the com.fuzz.android toolkit's RequestCallback, written from this app's calls.
package com.fuzz.android.network;

/**
 * Called on the main thread when a {@link DataRequest} ends. {@code response} is never null; on
 * failure {@code error} is set and {@code message} is its message. Both are null on success.
 */
public interface RequestCallback {
    void done(RequestResponse response, Throwable error, String message);
}
