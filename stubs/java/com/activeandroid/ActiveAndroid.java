// Replacement for this fork's ActiveAndroid entry point, written from this app's calls.
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Entry point of the ORM: one SQLite database file for the app.
 */
public final class ActiveAndroid {

    /**
     * Sets the context (the application) the database is opened with; the next use opens it
     * afresh.
     */
    public static void initialize(Context context) {
        Cache.initialize(context);
    }

    /**
     * The app's database, opened with every model table on first use.
     */
    public static SQLiteDatabase getDatabase() {
        return Cache.openDatabase();
    }
}
