// Replacement for this fork's ActiveAndroid ObjectReceiver, written from this app's calls.
package com.activeandroid.interfaces;

/**
 * Receives one object, or null when there is none.
 */
public interface ObjectReceiver<T> {
    void onObjectReceived(T object);
}
