package com.jallafen.android.common.objects;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.query.Delete;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.alibaba.fastjson.JSONObject;
import com.fuzz.android.fastparser.FastJSONParser;

import java.util.List;

/**
 * Base of the app's stored objects: a row of the table named after the subclass, with the
 * server's id in the "uid" column and a name. The JSON constructor fills fields by key (a
 * FieldParsible subclass takes the keys it handles first). It runs before the subclass's field
 * initializers, so fields filled from JSON must not have initializers.
 */
public class AppObject extends Model {

    @Column(name = "uid")
    protected String id;

    @Column
    protected String name;

    public AppObject() {
        super();
    }

    public AppObject(JSONObject json) {
        super();
        new FastJSONParser<AppObject>().parse(this, json);
    }

    /**
     * The server's id, as text (it is used as a URL suffix).
     */
    public String getId() {
        return id;
    }

    public String getUId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    /**
     * Saves this object in place of the stored row with the same uid: a class whose save() calls
     * this keeps one row per server id.
     */
    protected Long saveReplacingUid() {
        new Delete().from(getClass()).where("uid=?", id).execute();
        return super.save();
    }

    /**
     * Stored rows of {@code type} whose {@code column} holds this object's uid.
     */
    public <T extends Model> List<T> getManyFromCurrentUid(Class<T> type, String column) {
        return getManyFromFieldWithSort(type, id, column, null);
    }

    /**
     * Stored rows of {@code type} whose {@code column} holds {@code value}, in the order
     * {@code sort} gives (an ORDER BY clause, or null).
     */
    public <T extends Model> List<T> getManyFromFieldWithSort(Class<T> type, Object value, String column, String sort) {
        From query = new Select().from(type).where(column + "=?", value);
        if (sort != null) {
            query.orderBy(sort);
        }
        return query.execute();
    }

    /**
     * Objects of the same class with the same server id are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AppObject that = (AppObject) o;
        return id != null ? id.equals(that.id) : that.id == null;
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }
}
