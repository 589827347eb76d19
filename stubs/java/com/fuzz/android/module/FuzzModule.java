// Replacement for the com.fuzz.android toolkit's activity module base, written from this app's calls.
package com.fuzz.android.module;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;

/**
 * A part of an activity that {@link FuzzModuleHandler} passes the activity's lifecycle to.
 * Every call does nothing unless a module overrides it.
 */
public abstract class FuzzModule {

    public void onCreate(Activity activity, Bundle savedInstanceState) {
    }

    public void onPostCreate(Bundle savedInstanceState) {
    }

    public void onStart(Activity activity) {
    }

    public void onResume(Activity activity) {
    }

    public void onPause(Activity activity) {
    }

    public void onStop(Activity activity) {
    }

    public void onDestroy(Activity activity) {
    }

    public void onCreateOptionsMenu(Menu menu) {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    public void onLowMemory() {
    }

    public void onTrimMemory(int level) {
    }
}
