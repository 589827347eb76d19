/*
 * On each connectivity broadcast, asks the ConnectivityManager for the active network and passes
 * one connected flag to every listener held by this receiver instance. Listeners belong to the
 * instance, so they hear only broadcasts delivered to that same object; getSharedReceiver gives
 * callers one common instance to register with. The copy-on-write set lets listeners be added or
 * removed during a callback without disturbing the loop in progress.
 */
package com.jallafen.android.common.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Receives the system's connectivity broadcasts and tells its listeners whether the device is
 * connected now.
 */
public class NetworkReceiver extends BroadcastReceiver {

    public interface InternetConnectionChangedListener {
        void internetConnectionChanged(boolean connected);
    }

    private static NetworkReceiver sReceiver;

    /** A listener added twice is told once. */
    private final Set<InternetConnectionChangedListener> mListeners = new CopyOnWriteArraySet<InternetConnectionChangedListener>();

    /**
     * Synchronized so that two first calls racing each other still create only one instance.
     */
    public static synchronized NetworkReceiver getSharedReceiver() {
        if (sReceiver == null) {
            sReceiver = new NetworkReceiver();
        }
        return sReceiver;
    }

    public void addInternetConnectionChangedListener(InternetConnectionChangedListener listener) {
        mListeners.add(listener);
    }

    public void removeInternetConnectionChangedListener(InternetConnectionChangedListener listener) {
        mListeners.remove(listener);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network (null) counts as disconnected.
        boolean connected = info != null && info.isConnected();
        // Iterates a snapshot, so a listener removing itself here does not break the loop.
        for (InternetConnectionChangedListener listener : mListeners) {
            // Called on every broadcast, even when the state is unchanged, so a listener may get
            // the same value repeatedly.
            listener.internetConnectionChanged(connected);
        }
    }
}
