// Replacement for the com.fuzz.android toolkit's FastJSON writer, written from this app's calls.
package com.fuzz.android.fastparser;

import com.activeandroid.Model;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;

/**
 * Turns an object's fields back into JSON, the reverse of {@link FastJSONParser}.
 */
public final class FastJSON {

    private FastJSON() {
    }

    /**
     * A JSONObject with a key per non-static, non-transient field (this class and its
     * superclasses, not the ORM's own) that is not null. Nested objects and lists are written the
     * same way.
     */
    public static JSONObject toJSON(Object object) {
        JSONObject json = new JSONObject();
        for (Class<?> c = object.getClass(); c != null && c != Object.class && c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || json.containsKey(field.getName())) {
                    continue;
                }
                field.setAccessible(true);
                try {
                    Object value = field.get(object);
                    if (value != null) {
                        json.put(field.getName(), toValue(value));
                    }
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return json;
    }

    private static Object toValue(Object value) {
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) value) {
                array.add(item == null ? null : toValue(item));
            }
            return array;
        }
        if (value instanceof Model) {
            return toJSON(value);
        }
        return JSON.toJSON(value);
    }
}
