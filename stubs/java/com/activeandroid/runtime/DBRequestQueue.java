// Replacement for this fork's ActiveAndroid DBRequestQueue, written from this app's calls.
package com.activeandroid.runtime;

import android.util.Log;

import java.util.concurrent.PriorityBlockingQueue;

/**
 * One background thread running {@link DBRequest}s by priority.
 */
public class DBRequestQueue extends Thread {

    private final PriorityBlockingQueue<DBRequest> mQueue = new PriorityBlockingQueue<>();
    private long mSequence;

    public DBRequestQueue(String name) {
        super(name);
        setDaemon(true);
    }

    public synchronized void add(DBRequest request) {
        request.mSequence = mSequence++;
        mQueue.add(request);
    }

    @Override
    public void run() {
        while (true) {
            DBRequest request;
            try {
                request = mQueue.take();
            } catch (InterruptedException e) {
                continue;
            }
            try {
                request.run();
            } catch (Throwable t) {
                Log.e("DBRequestQueue", "request \"" + request.getInfo().getName() + "\" failed", t);
            }
        }
    }
}
