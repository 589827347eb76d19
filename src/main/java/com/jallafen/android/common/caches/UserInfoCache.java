package com.jallafen.android.common.caches;

import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.objects.user.UserInfoObject;

/**
 * The signed-in user's info, auth token included, kept across restarts.
 */
public class UserInfoCache extends ObjectCache<UserInfoObject> {

    private static UserInfoCache sInstance;

    public static synchronized UserInfoCache getSharedInstance() {
        if (sInstance == null) {
            sInstance = new UserInfoCache();
        }
        return sInstance;
    }

    private UserInfoCache() {
        super("UserInfoCache");
    }

    /**
     * A user is signed in while the stored info holds an auth token.
     */
    public static boolean isLoggedIn() {
        String token = getSharedInstance().getData().getAuth_token();
        return token != null && token.length() > 0;
    }

    /**
     * Never null: signed out it is an empty info object (no id, no token).
     */
    @Override
    public synchronized UserInfoObject getData() {
        if (mData == null) {
            mData = new UserInfoObject(new JSONObject());
        }
        return mData;
    }

    @Override
    protected UserInfoObject fromJson(JSONObject json) {
        return new UserInfoObject(json);
    }
}
