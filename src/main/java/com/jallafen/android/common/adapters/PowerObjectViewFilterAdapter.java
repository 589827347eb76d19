package com.jallafen.android.common.adapters;

/**
 * Home of the filter contract that list objects (e.g. PlanObject) implement so a search text can
 * pick them out.
 */
public abstract class PowerObjectViewFilterAdapter {

    /**
     * An object that says whether it matches a (lower-case) search text.
     */
    public interface Filterable {
        boolean filter(String text);
    }
}
