// Part of the replacement for this fork's ActiveAndroid: maps a model class to its table, written
// from this app's calls.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Ignore;
import com.activeandroid.query.Select;
import com.alibaba.fastjson.JSON;
import com.fuzz.android.fastparser.FastJSONParser;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The table of a model class: named after the class, with the row id column {@code Id} and a
 * column for each {@link Column} field of the class and its superclasses. Strings are TEXT;
 * whole numbers and booleans (0/1) INTEGER; decimals REAL; another model the INTEGER row id of
 * that model; anything else (lists) JSON text.
 */
public final class TableInfo {

    public static final String ID = "Id";

    private static final Map<Class<?>, TableInfo> sInfos = new HashMap<>();
    private static final Set<Class<?>> sCreated = new HashSet<>();

    private final Class<? extends Model> mType;
    private final String mName;
    private final List<Field> mFields = new ArrayList<>();
    private final List<String> mColumns = new ArrayList<>();

    private TableInfo(Class<? extends Model> type) {
        mType = type;
        mName = type.getSimpleName();

        List<Class<?>> hierarchy = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Model.class; c = c.getSuperclass()) {
            hierarchy.add(0, c);
        }
        for (Class<?> c : hierarchy) {
            for (Field field : c.getDeclaredFields()) {
                Column column = field.getAnnotation(Column.class);
                if (column == null || Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                field.setAccessible(true);
                mFields.add(field);
                mColumns.add(column.name().length() > 0 ? column.name() : field.getName());
            }
        }
    }

    /**
     * The table of a model class; its table is created in the open database on first use.
     */
    public static TableInfo get(Class<? extends Model> type) {
        synchronized (Cache.class) {
            TableInfo info = sInfos.get(type);
            if (info == null) {
                info = new TableInfo(type);
                sInfos.put(type, info);
            }
            if (!sCreated.contains(type) && !type.isAnnotationPresent(Ignore.class)) {
                sCreated.add(type);
                info.createTable(Cache.openDatabase());
            }
            return info;
        }
    }

    static void forgetCreatedTables() {
        synchronized (Cache.class) {
            sCreated.clear();
        }
    }

    public String getName() {
        return mName;
    }

    public Class<? extends Model> getType() {
        return mType;
    }

    @SuppressWarnings("unchecked")
    private void createTable(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(mName)
                .append(" (").append(ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (int i = 0; i < mFields.size(); i++) {
            Field field = mFields.get(i);
            Class<?> type = field.getType();
            sql.append(", ").append(mColumns.get(i)).append(' ').append(sqlType(type));
            if (Model.class.isAssignableFrom(type)) {
                TableInfo related = get((Class<? extends Model>) type);
                Column.ForeignKeyAction action = field.getAnnotation(Column.class).onDelete();
                if (action != Column.ForeignKeyAction.NO_ACTION) {
                    sql.append(" REFERENCES ").append(related.mName).append('(').append(ID)
                            .append(") ON DELETE ").append(action);
                }
            }
        }
        db.execSQL(sql.append(')').toString());
    }

    private static String sqlType(Class<?> type) {
        if (type == String.class) {
            return "TEXT";
        }
        if (type == int.class || type == Integer.class || type == long.class || type == Long.class
                || type == boolean.class || type == Boolean.class || Model.class.isAssignableFrom(type)) {
            return "INTEGER";
        }
        if (type == double.class || type == Double.class) {
            return "REAL";
        }
        return "TEXT";
    }

    /**
     * Inserts the model as a new row, or updates its row when it has one. A related model without
     * a row is saved first.
     */
    Long save(Model model) {
        SQLiteDatabase db = Cache.openDatabase();
        ContentValues values = new ContentValues();
        try {
            for (int i = 0; i < mFields.size(); i++) {
                putValue(values, mColumns.get(i), mFields.get(i).get(model));
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }

        if (model.mRowId != null
                && db.update(mName, values, ID + "=?", new String[]{model.mRowId.toString()}) > 0) {
            return model.mRowId;
        }
        if (model.mRowId != null) {
            values.put(ID, model.mRowId);
        }
        model.mRowId = db.insertOrThrow(mName, null, values);
        return model.mRowId;
    }

    private static void putValue(ContentValues values, String column, Object value) {
        if (value == null) {
            values.putNull(column);
        } else if (value instanceof String) {
            values.put(column, (String) value);
        } else if (value instanceof Boolean) {
            values.put(column, ((Boolean) value) ? 1 : 0);
        } else if (value instanceof Double) {
            values.put(column, (Double) value);
        } else if (value instanceof Number) {
            values.put(column, ((Number) value).longValue());
        } else if (value instanceof Model) {
            Model related = (Model) value;
            values.put(column, related.mRowId != null ? related.mRowId : related.save());
        } else {
            values.put(column, JSON.toJSONString(value));
        }
    }

    void delete(Model model) {
        if (model.mRowId != null) {
            Cache.openDatabase().delete(mName, ID + "=?", new String[]{model.mRowId.toString()});
        }
    }

    /**
     * Fills the model from the cursor's current row, each value converted to its field's type as
     * the JSON parser converts; columns the cursor lacks are left alone.
     */
    @SuppressWarnings("unchecked")
    public void load(Model model, Cursor cursor) {
        int idIndex = cursor.getColumnIndex(ID);
        if (idIndex >= 0 && !cursor.isNull(idIndex)) {
            model.mRowId = cursor.getLong(idIndex);
        }
        for (int i = 0; i < mFields.size(); i++) {
            Field field = mFields.get(i);
            int index = cursor.getColumnIndex(mColumns.get(i));
            if (index < 0) {
                continue;
            }
            Class<?> type = field.getType();
            Object value;
            switch (cursor.getType(index)) {
                case Cursor.FIELD_TYPE_NULL:
                    value = null;
                    break;
                case Cursor.FIELD_TYPE_INTEGER:
                    value = Model.class.isAssignableFrom(type)
                            ? new Select().from((Class<? extends Model>) type).where(ID + "=?", cursor.getLong(index)).executeSingle()
                            : cursor.getLong(index);
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    value = cursor.getDouble(index);
                    break;
                default:
                    // text, or the JSON of a list
                    value = type == String.class ? cursor.getString(index) : JSON.parse(cursor.getString(index));
            }
            FastJSONParser.setField(model, field, value);
        }
    }
}
