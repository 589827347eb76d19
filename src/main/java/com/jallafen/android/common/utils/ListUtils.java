package com.jallafen.android.common.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

public class ListUtils {

    /**
     * Adds one object per element of jsonArray to list, each built through the class's
     * JSONObject constructor, and returns list. A null array adds nothing.
     */
    public static <T, L extends List<T>> L getListFromJson(Class<T> clazz, JSONArray jsonArray, L list) {
        if (jsonArray == null) {
            return list;
        }
        try {
            java.lang.reflect.Constructor<T> constructor = clazz.getConstructor(JSONObject.class);
            for (int i = 0; i < jsonArray.size(); i++) {
                list.add(constructor.newInstance(jsonArray.getJSONObject(i)));
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return list;
    }
}
