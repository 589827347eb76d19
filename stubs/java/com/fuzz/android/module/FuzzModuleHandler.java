// Replacement for the com.fuzz.android toolkit's FuzzModuleHandler, written from this app's calls.
package com.fuzz.android.module;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;

import java.util.ArrayList;
import java.util.List;

/**
 * Passes an activity's lifecycle calls to its modules, in the order they were registered. The
 * activity makes more calls than the modules take; those end here.
 */
public class FuzzModuleHandler {

    private final List<FuzzModule> mModules = new ArrayList<FuzzModule>();

    public static FuzzModuleHandler createInstance() {
        return new FuzzModuleHandler();
    }

    public FuzzModuleHandler registerModule(FuzzModule module) {
        mModules.add(module);
        return this;
    }

    public void onCreate(Activity activity, Bundle savedInstanceState) {
        for (FuzzModule m : mModules) m.onCreate(activity, savedInstanceState);
    }

    public void onPostCreate(Bundle savedInstanceState) {
    }

    public void onStart(Activity activity) {
    }

    public void onResume(Activity activity) {
        for (FuzzModule m : mModules) m.onResume(activity);
    }

    public void onPause(Activity activity) {
    }

    public void onStop(Activity activity) {
    }

    public void onDestroy(Activity activity) {
        for (FuzzModule m : mModules) m.onDestroy(activity);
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
