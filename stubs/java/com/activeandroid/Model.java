// Replacement for this fork's ActiveAndroid Model, written from this app's calls.
package com.activeandroid;

import java.io.Serializable;

/**
 * A row of the table named after its class (see {@link TableInfo}). The row id lives in the
 * {@code Id} column; {@link #save()} inserts a model without one and updates one that has it.
 */
public abstract class Model implements Serializable {

    /** The row id, or null before the first save. */
    Long mRowId;

    public Model() {
    }

    public Long save() {
        return TableInfo.get(getClass()).save(this);
    }

    public void delete() {
        TableInfo.get(getClass()).delete(this);
    }
}
