// Replacement for the com.fuzz.android toolkit's IPowerChildViewSetter, written from this app's calls.
package com.fuzz.android.poweradapter.setter;

/**
 * A child row view that shows its own item; PowerExpandableCollectionViewAdapter hands it the
 * child and the flag it was given.
 */
public interface IPowerChildViewSetter<T> {

    void setChildViewData(T item, boolean isExpanded);
}
