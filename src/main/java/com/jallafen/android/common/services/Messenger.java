package com.jallafen.android.common.services;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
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

    private final Map<String, List<Observer>> mObservers = new HashMap<String, List<Observer>>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public static synchronized Messenger getInstance() {
        if (sInstance == null) {
            sInstance = new Messenger();
        }
        return sInstance;
    }

    /**
     * An observer registered twice for one name is called once.
     */
    public synchronized void register(String name, Observer observer) {
        List<Observer> observers = mObservers.get(name);
        if (observers == null) {
            observers = new ArrayList<Observer>();
            mObservers.put(name, observers);
        }
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void trigger(String name) {
        trigger(name, Collections.<String, Object>emptyMap());
    }

    /**
     * Posts the message to the main thread; the observers registered at trigger time are called
     * there in registration order.
     */
    public void trigger(final String name, final Map<String, ?> data) {
        final List<Observer> observers;
        synchronized (this) {
            List<Observer> registered = mObservers.get(name);
            if (registered == null) {
                return;
            }
            observers = new ArrayList<Observer>(registered);
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Observer observer : observers) {
                    observer.handleMessage(name, data);
                }
            }
        });
    }
}
