// Replacement for the com.fuzz.android toolkit's BackstackHandler, written from this app's calls.
package com.fuzz.android.activities;

/**
 * A screen that may take the back key before the activity does.
 */
public interface BackstackHandler {

    boolean isVisible();

    /** @return true when the back press was handled here */
    boolean onBackPressed();
}
