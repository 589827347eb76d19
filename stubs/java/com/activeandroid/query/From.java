// Replacement for this fork's ActiveAndroid From query part, written from this app's calls.
package com.activeandroid.query;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

/**
 * The FROM part of a {@link Select} or {@link Delete}, with WHERE clauses (joined by AND, values
 * as {@code ?} arguments) and ORDER BY.
 */
public class From {

    private final TableInfo mTable;
    private final String mPrefix;
    private final List<String> mWhere = new ArrayList<>();
    private final List<String> mArguments = new ArrayList<>();
    private String mOrderBy;

    From(Class<? extends Model> table, String prefix) {
        mTable = TableInfo.get(table);
        mPrefix = prefix;
    }

    public From where(String clause, Object... args) {
        mWhere.add(clause);
        for (Object arg : args) {
            mArguments.add(toArgument(arg));
        }
        return this;
    }

    public From orderBy(String orderBy) {
        mOrderBy = orderBy;
        return this;
    }

    /**
     * The statement, with {@code ?} where the arguments go.
     */
    public String toSql() {
        return mPrefix + fromAndWhere() + (mOrderBy != null ? " ORDER BY " + mOrderBy : "");
    }

    private String fromAndWhere() {
        StringBuilder sql = new StringBuilder("FROM ").append(mTable.getName());
        for (int i = 0; i < mWhere.size(); i++) {
            sql.append(i == 0 ? " WHERE (" : " AND (").append(mWhere.get(i)).append(')');
        }
        return sql.toString();
    }

    private String[] arguments() {
        return mArguments.toArray(new String[0]);
    }

    /**
     * Runs the statement: a select returns its rows as models, a delete returns null.
     */
    @SuppressWarnings("unchecked")
    public <M extends Model> List<M> execute() {
        SQLiteDatabase db = Cache.openDatabase();
        if (mPrefix.startsWith("DELETE")) {
            db.execSQL(toSql(), arguments());
            return null;
        }
        return (List<M>) query(db, toSql());
    }

    /**
     * The first row of a select, or null.
     */
    @SuppressWarnings("unchecked")
    public <M extends Model> M executeSingle() {
        List<Model> rows = query(Cache.openDatabase(), toSql() + " LIMIT 1");
        return rows.isEmpty() ? null : (M) rows.get(0);
    }

    /**
     * The number of rows matching the WHERE clauses.
     */
    public int executeCount() {
        Cursor cursor = Cache.openDatabase().rawQuery("SELECT COUNT(*) " + fromAndWhere(), arguments());
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    private List<Model> query(SQLiteDatabase db, String sql) {
        List<Model> rows = new ArrayList<>();
        Cursor cursor = db.rawQuery(sql, arguments());
        try {
            Constructor<? extends Model> constructor = mTable.getType().getDeclaredConstructor();
            constructor.setAccessible(true);
            while (cursor.moveToNext()) {
                Model model = constructor.newInstance();
                mTable.load(model, cursor);
                rows.add(model);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        } finally {
            cursor.close();
        }
        return rows;
    }

    /**
     * Arguments are bound as text; SQLite's column affinity compares them as the column's type.
     * Booleans become 1/0.
     */
    private static String toArgument(Object arg) {
        if (arg instanceof Boolean) {
            return ((Boolean) arg) ? "1" : "0";
        }
        return String.valueOf(arg);
    }
}
