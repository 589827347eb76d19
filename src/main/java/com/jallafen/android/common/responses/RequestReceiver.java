package com.jallafen.android.common.responses;

/**
 * Receives the outcome of a request: the parsed object, or an error.
 */
public interface RequestReceiver<T, E> {
    void onObjectReceived(T object);

    void onErrorReceived(E error);
}
