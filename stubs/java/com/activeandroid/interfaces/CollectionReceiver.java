// Replacement for this fork's ActiveAndroid CollectionReceiver, written from this app's calls.
package com.activeandroid.interfaces;

import java.util.List;

/**
 * Receives a list of objects.
 */
public interface CollectionReceiver<T> {
    void onCollectionReceived(List<T> collection);
}
