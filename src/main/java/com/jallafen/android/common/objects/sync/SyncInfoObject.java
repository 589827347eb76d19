/*
 * Pairs a sync category with a numeric id, both fixed at construction. equals and hashCode both
 * use the category and the id, so two instances with the same pair compare equal and hash alike,
 * as needed for set elements or map keys.
 */
package com.jallafen.android.common.objects.sync;

public class SyncInfoObject {

    public enum SyncType {
        EXERCISES,
        PLANS,
        BADGES;
    }

    private SyncType mType;
    private int mId;

    public SyncInfoObject(SyncType type, int id) {
        mType = type;
        mId = id;
    }

    public SyncType getType() {
        return mType;
    }

    public int getId() {
        return mId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SyncInfoObject that = (SyncInfoObject) o;

        if (mId != that.mId) return false;
        if (mType != that.mType) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = mType.hashCode();
        result = 31 * result + mId;
        return result;
    }
}
