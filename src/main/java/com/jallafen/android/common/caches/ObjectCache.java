package com.jallafen.android.common.caches;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fuzz.android.fastparser.FastJSON;
import com.jallafen.android.common.utils.StaticPrefs;

/**
 * One object kept across restarts: stored as its JSON in the app's preferences and rebuilt from
 * that JSON when the cache is created.
 */
public abstract class ObjectCache<T> {

    private final String mKey;
    protected T mData;

    protected ObjectCache(String key) {
        mKey = key;
        String stored = StaticPrefs.getString(mKey, null);
        if (stored != null) {
            mData = fromJson(JSON.parseObject(stored));
        }
    }

    /**
     * Rebuilds the object from the JSON it was stored as.
     */
    protected abstract T fromJson(JSONObject json);

    public synchronized T getData() {
        return mData;
    }

    /**
     * Replaces the object and stores it; null forgets it.
     */
    public synchronized void setData(T data) {
        mData = data;
        save();
    }

    /**
     * Stores the current object, e.g. after it was changed in place.
     */
    public synchronized void save() {
        StaticPrefs.putString(mKey, mData == null ? null : FastJSON.toJSON(mData).toJSONString());
    }
}
