// Replacement for this fork's ActiveAndroid DBManagerRuntime, written from this app's calls.
package com.activeandroid.manager;

import com.activeandroid.runtime.DBRequestQueue;

/**
 * Owns the one background queue all managers share, so database work runs in one order.
 */
public final class DBManagerRuntime {

    private static DBRequestQueue sQueue;

    public static synchronized DBRequestQueue getQueue() {
        if (sQueue == null || !sQueue.isAlive()) {
            sQueue = new DBRequestQueue("DBManager queue");
            sQueue.start();
        }
        return sQueue;
    }

    /**
     * Makes sure the managers' queue runs, starting a new one if it has stopped.
     */
    public static void restartManagers() {
        getQueue();
    }
}
