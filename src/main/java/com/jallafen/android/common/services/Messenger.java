package com.jallafen.android.common.services;

import android.os.Handler;
import android.os.Looper;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.SetMultimap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * App-wide messages by name, e.g. "services::user::info::updated". Observers register for a name
 * and are called on the main thread after the message is triggered.
 */
public class Messenger {

    public interface Observer {
        void handleMessage(String name, Map<String, ?> data);
    }

    private static Messenger sInstance;

    /** An observer registered twice for one name is kept once, in registration order. */
    private final SetMultimap<String, Observer> mObservers = LinkedHashMultimap.create();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public static synchronized Messenger getInstance() {
        if (sInstance == null) {
            sInstance = new Messenger();
        }
        return sInstance;
    }

    public synchronized void register(String name, Observer observer) {
        mObservers.put(name, observer);
    }

    /**
     * Posts the message (with no data) to the main thread; the observers registered at trigger
     * time are called there in registration order.
     */
    public void trigger(final String name) {
        final List<Observer> observers;
        synchronized (this) {
            observers = new ArrayList<Observer>(mObservers.get(name));
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Observer observer : observers) {
                    observer.handleMessage(name, Collections.<String, Object>emptyMap());
                }
            }
        });
    }
}
