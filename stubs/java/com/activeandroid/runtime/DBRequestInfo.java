// Replacement for this fork's ActiveAndroid DBRequestInfo, written from this app's calls.
package com.activeandroid.runtime;

/**
 * Name and priority of a {@link DBRequest}.
 */
public class DBRequestInfo {

    private final String mName;
    private final int mPriority;

    private DBRequestInfo(String name, int priority) {
        mName = name;
        mPriority = priority;
    }

    public static DBRequestInfo create(String name, int priority) {
        return new DBRequestInfo(name, priority);
    }

    public String getName() {
        return mName;
    }

    public int getPriority() {
        return mPriority;
    }
}
