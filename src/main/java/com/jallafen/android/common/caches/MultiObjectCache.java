package com.jallafen.android.common.caches;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.jallafen.android.common.utils.StaticPrefs;

import java.util.Collection;
import java.util.List;

/**
 * A named list kept across restarts, stored as a JSON array in the app's preferences. Every
 * change is stored at once, except remove(index, false), which leaves that to a later save().
 * Safe to use from several threads.
 *
 * @param <L> the list type handed out by getData
 * @param <T> the element type
 */
public class MultiObjectCache<L extends List<T>, T> {

    private static final String KEY_PREFIX = "MultiObjectCache.";

    private final String mTag;
    private final L mData;

    /**
     * @param tag       the cache's name, unique among caches
     * @param listClass the class of the list that holds the elements (e.g. LinkedList)
     */
    @SuppressWarnings("unchecked")
    public MultiObjectCache(String tag, Class listClass) {
        mTag = tag;
        try {
            mData = (L) listClass.newInstance();
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        String stored = StaticPrefs.getString(KEY_PREFIX + mTag, null);
        if (stored != null) {
            JSONArray array = JSON.parseArray(stored);
            for (int i = 0; i < array.size(); i++) {
                mData.add(fromJson(array.get(i)));
            }
        }
    }

    /**
     * The element as stored in JSON; elements that are JSON values already (numbers, strings)
     * are stored as they are.
     */
    protected Object toJson(T item) {
        return item;
    }

    /**
     * Rebuilds an element from what toJson stored.
     */
    @SuppressWarnings("unchecked")
    protected T fromJson(Object json) {
        return (T) json;
    }

    public synchronized L getData() {
        return mData;
    }

    public synchronized void append(T item) {
        mData.add(item);
        save();
    }

    public synchronized void appendAll(Collection<? extends T> items) {
        mData.addAll(items);
        save();
    }

    /**
     * Puts the items in front, in their order: [3, 4] prepended to [5] gives [3, 4, 5].
     */
    public synchronized void prependAll(Collection<? extends T> items) {
        mData.addAll(0, items);
        save();
    }

    public synchronized T remove(int index, boolean save) {
        T item = mData.remove(index);
        if (save) {
            save();
        }
        return item;
    }

    public synchronized int size() {
        return mData.size();
    }

    public synchronized boolean isEmpty() {
        return mData.isEmpty();
    }

    public synchronized void clear() {
        mData.clear();
        save();
    }

    public synchronized void save() {
        JSONArray array = new JSONArray();
        for (T item : mData) {
            array.add(toJson(item));
        }
        StaticPrefs.putString(KEY_PREFIX + mTag, JSON.toJSONString(array, SerializerFeature.WriteMapNullValue));
    }
}
