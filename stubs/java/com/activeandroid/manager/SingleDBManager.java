// Replacement for this fork's ActiveAndroid SingleDBManager, written from this app's calls.
package com.activeandroid.manager;

import com.activeandroid.Model;
import com.activeandroid.query.Select;

import java.util.List;

/**
 * A manager for rows of any model class, on the same queue as the others.
 */
public class SingleDBManager extends DBManager<Model> {

    private static SingleDBManager sInstance;

    public static synchronized SingleDBManager getSharedInstance() {
        if (sInstance == null) {
            sInstance = new SingleDBManager();
        }
        return sInstance;
    }

    public SingleDBManager() {
        super(Model.class);
    }

    /**
     * Makes each JSON object of {@code data} a {@code type} and saves it on the queue.
     */
    public <M extends Model> void addAllInBackground(Class<M> type, Object data) {
        addAllInBackground(type, data, null);
    }

    public <M extends Model> List<M> getAll(Class<M> type) {
        return new Select().from(type).execute();
    }
}
