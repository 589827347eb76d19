// Replacement for this fork's ActiveAndroid Delete query, written from this app's calls.
package com.activeandroid.query;

import com.activeandroid.Model;

/**
 * {@code new Delete().from(Model.class).where(...).execute()} deletes the matching rows.
 */
public class Delete {

    public From from(Class<? extends Model> table) {
        return new From(table, "DELETE ");
    }
}
