// Replacement for the com.fuzz.android toolkit's FastJSON writer, written from this app's calls.
package com.fuzz.android.fastparser;

import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Turns an object's fields back into JSON, the reverse of {@link FastJSONParser}.
 */
public final class FastJSON {

    /**
     * A JSONObject with a key per non-static field of the object's class that is not null. The
     * app writes flat objects only (the user's info and settings).
     */
    public static JSONObject toJSON(Object object) {
        JSONObject json = new JSONObject();
        for (Field field : object.getClass().getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            field.setAccessible(true);
            try {
                Object value = field.get(object);
                if (value != null) {
                    json.put(field.getName(), value);
                }
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        return json;
    }
}
