package com.jallafen.android.common.interfaces;

import org.joda.time.DateTime;

/**
 * Something that shows a selectable day.
 */
public interface ISelectAdapter {

    /**
     * Selects the given day; returns whether the selection changed.
     */
    boolean setSelectDay(DateTime select);
}
