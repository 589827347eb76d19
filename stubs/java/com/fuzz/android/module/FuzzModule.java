// Replacement for the com.fuzz.android toolkit's activity module base, written from this app's calls.
package com.fuzz.android.module;

import android.app.Activity;
import android.os.Bundle;

/**
 * A part of an activity that {@link FuzzModuleHandler} passes the activity's lifecycle to.
 * Every call does nothing unless a module overrides it.
 */
public abstract class FuzzModule {

    public void onCreate(Activity activity, Bundle savedInstanceState) {
    }

    public void onResume(Activity activity) {
    }

    public void onDestroy(Activity activity) {
    }
}
