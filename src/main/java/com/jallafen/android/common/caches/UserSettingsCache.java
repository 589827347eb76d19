/*
 * Keeps the user's settings across restarts through ObjectCache, under the preference key
 * "UserSettingsCache", as one shared instance made on first use.
 */
package com.jallafen.android.common.caches;

import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.objects.user.UserSettingsObject;

/**
 * The signed-in user's settings as last fetched, kept across restarts.
 */
public class UserSettingsCache extends ObjectCache<UserSettingsObject> {

    private static UserSettingsCache sInstance;

    /**
     * Synchronized so concurrent first calls build only one instance.
     */
    public static synchronized UserSettingsCache getSharedInstance() {
        if (sInstance == null) {
            sInstance = new UserSettingsCache();
        }
        return sInstance;
    }

    private UserSettingsCache() {
        super("UserSettingsCache");
    }

    @Override
    protected UserSettingsObject fromJson(JSONObject json) {
        // Called only when stored JSON exists, so getData stays null until settings are set.
        return new UserSettingsObject(json);
    }
}
