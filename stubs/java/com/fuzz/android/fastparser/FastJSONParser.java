// Replacement for the com.fuzz.android toolkit's FastJSONParser, written from this app's calls.
package com.fuzz.android.fastparser;

import com.activeandroid.Model;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;
import com.fuzz.android.parser.FieldParsible;
import com.fuzz.android.parser.Setter;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 * Fills an object's fields from a fastjson JSONObject, key by field name (this class and its
 * superclasses). A {@link FieldParsible} object gets each key first. Values are converted to the
 * field's type: numbers, strings and booleans into each other, JSON arrays into lists whose
 * element type the field's generic type gives, JSON objects into objects of the field's class
 * (built by its JSONObject constructor, else parsed into a new instance). Keys without a field
 * are skipped.
 */
public class FastJSONParser<T> {

    public T parse(final T object, JSONObject json) {
        for (Map.Entry<String, Object> entry : json.entrySet()) {
            final Field field = findField(object.getClass(), entry.getKey());
            Setter setter = new Setter() {
                @Override
                public void set(Object value) {
                    setField(object, field, value);
                }
            };
            if (object instanceof FieldParsible
                    && ((FieldParsible) object).parseField(entry.getKey(), setter, entry.getValue())) {
                continue;
            }
            setter.set(entry.getValue());
        }
        return object;
    }

    /**
     * A {@code type} made from the JSON: by its JSONObject constructor when it has one, else a new
     * instance filled by {@link #parse}.
     */
    @SuppressWarnings("unchecked")
    public static <M> M newInstance(Class<M> type, JSONObject json) {
        try {
            try {
                Constructor<M> constructor = type.getDeclaredConstructor(JSONObject.class);
                constructor.setAccessible(true);
                return constructor.newInstance(json);
            } catch (NoSuchMethodException e) {
                Constructor<M> constructor = type.getDeclaredConstructor();
                constructor.setAccessible(true);
                return new FastJSONParser<M>().parse(constructor.newInstance(), json);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("cannot make a " + type.getName() + " from JSON", e);
        }
    }

    /**
     * The non-static, non-final field of that name, not counting the ORM's own fields.
     */
    static Field findField(Class<?> type, String name) {
        for (Class<?> c = type; c != null && c != Object.class && c != Model.class; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    field.setAccessible(true);
                    return field;
                }
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        return null;
    }

    /**
     * Sets the field (null: nothing) to the value converted to its type; null leaves a primitive
     * alone. The ORM loads its rows through this too.
     */
    public static void setField(Object object, Field field, Object value) {
        if (field == null) {
            return;
        }
        Object converted = convert(value, field.getGenericType());
        if (converted == null && field.getType().isPrimitive()) {
            return;
        }
        try {
            field.set(object, converted);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static Object convert(Object value, Type type) {
        if (value == null) {
            return null;
        }
        Class<?> raw = rawClass(type);

        if (value instanceof Collection && type instanceof ParameterizedType
                && Collection.class.isAssignableFrom(raw)) {
            Type element = ((ParameterizedType) type).getActualTypeArguments()[0];
            Collection result = new ArrayList();
            for (Object item : (Collection<?>) value) {
                result.add(convert(item, element));
            }
            return result;
        }
        if (raw.isInstance(value)) {
            return value;
        }
        if (value instanceof JSONObject && !raw.isPrimitive() && raw != String.class
                && !Map.class.isAssignableFrom(raw) && !Number.class.isAssignableFrom(raw)) {
            return newInstance(raw, (JSONObject) value);
        }
        return TypeUtils.cast(value, type, ParserConfig.getGlobalInstance());
    }

    private static Class<?> rawClass(Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        }
        if (type instanceof ParameterizedType) {
            return (Class<?>) ((ParameterizedType) type).getRawType();
        }
        return Object.class;
    }
}
