// Replacement for this fork's ActiveAndroid Select query, written from this app's calls.
package com.activeandroid.query;

import com.activeandroid.Model;

/**
 * {@code new Select([columns]).from(Model.class)...}: all columns unless some are named.
 */
public class Select {

    private String mColumns = "*";

    public Select() {
    }

    public Select(String... columns) {
        mColumns = String.join(", ", columns);
    }

    public Select count() {
        mColumns = "COUNT(*)";
        return this;
    }

    public From from(Class<? extends Model> table) {
        return new From(table, "SELECT " + mColumns + " ");
    }
}
