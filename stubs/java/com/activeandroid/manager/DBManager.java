// Replacement for this fork's ActiveAndroid DBManager, written from this app's calls.
package com.activeandroid.manager;

import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.interfaces.CollectionReceiver;
import com.activeandroid.interfaces.ObjectReceiver;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.activeandroid.runtime.DBRequest;
import com.activeandroid.runtime.DBRequestInfo;
import com.activeandroid.runtime.DBRequestQueue;
import com.alibaba.fastjson.JSONObject;
import com.fuzz.android.fastparser.FastJSONParser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Reads and writes the rows of one model class. Work handed to {@link #processOnBackground} runs
 * on the shared database queue; results go back to the main thread through
 * {@link #processOnForeground}.
 */
public class DBManager<T extends Model> {

    private final Class<T> mType;

    public DBManager(Class<T> type) {
        mType = type;
    }

    public DBRequestQueue getQueue() {
        return DBManagerRuntime.getQueue();
    }

    public void processOnBackground(DBRequest request) {
        getQueue().add(request);
    }

    public void processOnForeground(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Saves the object on the queue.
     */
    public void addInBackground(final T object) {
        processOnBackground(new DBRequest(DBRequestInfo.create("add " + mType.getSimpleName(), DBRequest.PRIORITY_NORMAL)) {
            @Override
            public void run() {
                object.save();
            }
        });
    }

    /**
     * Saves on the queue each element of {@code data}, a collection of models or JSON data (a
     * JSONArray of objects, each made into this manager's class by its JSONObject constructor).
     * Null saves nothing.
     */
    public void addAllInBackground(Object data) {
        addAllInBackground(mType, data, null);
    }

    /**
     * As {@link #addAllInBackground(Object)} for the given class, then hands the saved objects to
     * the receiver, if any, on the main thread.
     */
    public <M extends Model> void addAllInBackground(final Class<M> type, final Object data,
                                                     final CollectionReceiver<M> receiver) {
        processOnBackground(new DBRequest(DBRequestInfo.create("add all " + type.getSimpleName(), DBRequest.PRIORITY_NORMAL)) {
            @Override
            public void run() {
                final List<M> saved = saveAll(type, data);
                if (receiver != null) {
                    processOnForeground(new Runnable() {
                        @Override
                        public void run() {
                            receiver.onCollectionReceived(saved);
                        }
                    });
                }
            }
        });
    }

    private static <M extends Model> List<M> saveAll(Class<M> type, Object data) {
        List<M> saved = new ArrayList<>();
        if (!(data instanceof Collection)) {
            return saved;
        }
        SQLiteDatabase db = Cache.openDatabase();
        db.beginTransaction();
        try {
            for (Object item : (Collection<?>) data) {
                M model = item instanceof JSONObject
                        ? FastJSONParser.newInstance(type, (JSONObject) item) : type.cast(item);
                model.save();
                saved.add(model);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return saved;
    }

    /**
     * Deletes the objects' rows now, on the calling thread.
     */
    public void deleteAll(Collection<? extends Model> objects) {
        SQLiteDatabase db = Cache.openDatabase();
        db.beginTransaction();
        try {
            for (Model model : objects) {
                model.delete();
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public List<T> getAll() {
        return new Select().from(mType).execute();
    }

    public List<T> getAllWithColumnValue(String column, Object value) {
        return new Select().from(mType).where(column + "=?", value).execute();
    }

    /**
     * The first row whose server id ({@code uid}) is the given value.
     */
    public T getObjectById(Object... ids) {
        return getObjectById(new String[]{"uid"}, ids);
    }

    /**
     * The first row whose columns hold the given values, one value per column.
     */
    public T getObjectById(String[] columns, Object... values) {
        From query = new Select().from(mType);
        for (int i = 0; i < columns.length; i++) {
            query.where(columns[i] + "=?", values[i]);
        }
        return query.executeSingle();
    }

    /**
     * Looks the object up on the queue and hands it to the receiver on the main thread; when it
     * is not stored, {@link #requestObject} is asked for it.
     */
    public void fetchObject(final ObjectReceiver<T> receiver, final Object... ids) {
        processOnBackground(new DBRequest(DBRequestInfo.create("fetch " + mType.getSimpleName(), DBRequest.PRIORITY_UI)) {
            @Override
            public void run() {
                T object = getObjectById(ids);
                if (object == null) {
                    requestObject(receiver, ids);
                } else {
                    deliver(receiver, object);
                }
            }
        });
    }

    /**
     * Called when an object asked for is not stored: subclasses fetch it (from the server). This
     * one hands the receiver null.
     */
    public void requestObject(ObjectReceiver<T> receiver, Object... ids) {
        deliver(receiver, null);
    }

    /** Hands the object to the receiver, if any, on the main thread. */
    private void deliver(final ObjectReceiver<T> receiver, final T object) {
        if (receiver != null) {
            processOnForeground(new Runnable() {
                @Override
                public void run() {
                    receiver.onObjectReceived(object);
                }
            });
        }
    }
}
