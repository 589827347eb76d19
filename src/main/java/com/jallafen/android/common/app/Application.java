package com.jallafen.android.common.app;

import com.activeandroid.ActiveAndroid;

/**
 * The app's Application. It makes itself reachable statically as soon as it is created, because
 * static initialisers (RequestHelper's base URLs) and models (User's default trainer id) read
 * resources through it.
 */
public class Application extends android.app.Application {

    /**
     * When false, the sync request sends 0 instead of the stored last-modified time (a value that
     * was only just seeded is sent anyway).
     */
    public static boolean useModifiedSince = true;

    private static Application sInstance;

    public static Application getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        // Set before anything else runs, so resources can be read from here on.
        sInstance = this;
        super.onCreate();
        ActiveAndroid.initialize(this);
    }

    public static String getResourceString(int resId) {
        return sInstance.getString(resId);
    }

    @SuppressWarnings("deprecation")
    public static int getColorForResource(int resId) {
        return sInstance.getResources().getColor(resId);
    }
}
