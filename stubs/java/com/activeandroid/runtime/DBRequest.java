// Replacement for this fork's ActiveAndroid DBRequest, written from this app's calls.
package com.activeandroid.runtime;

/**
 * Database work for the background {@link DBRequestQueue}. Higher priorities run first; equal
 * ones in the order they were added.
 */
public abstract class DBRequest implements Runnable, Comparable<DBRequest> {

    public static final int PRIORITY_NORMAL = 1;
    public static final int PRIORITY_HIGH = 2;
    /** Work a screen is waiting for. */
    public static final int PRIORITY_UI = 3;

    private final DBRequestInfo mInfo;
    long mSequence;

    public DBRequest() {
        this(DBRequestInfo.create("", PRIORITY_NORMAL));
    }

    public DBRequest(DBRequestInfo info) {
        mInfo = info;
    }

    public DBRequestInfo getInfo() {
        return mInfo;
    }

    @Override
    public int compareTo(DBRequest other) {
        if (mInfo.getPriority() != other.mInfo.getPriority()) {
            return other.mInfo.getPriority() - mInfo.getPriority();
        }
        return Long.compare(mSequence, other.mSequence);
    }
}
