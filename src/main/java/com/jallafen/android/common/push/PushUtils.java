package com.jallafen.android.common.push;

import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.requests.UserRequest;
import com.jallafen.android.common.utils.StaticPrefs;

import java.util.UUID;

/**
 * Push registration of this device. No push service is built in, so the device's token is one
 * made here once and kept in the app's preferences.
 */
public class PushUtils {

    private static final String PREF_PUSH_TOKEN = "pref_push_token";

    /**
     * For a signed-in user, registers this device's token with the server (register_device).
     * Signed out it does nothing.
     */
    public static void checkPushRegistration() {
        if (!UserInfoCache.isLoggedIn()) {
            return;
        }
        UserRequest.registerForPushNotifications(getDeviceToken());
    }

    private static String getDeviceToken() {
        String token = StaticPrefs.getString(PREF_PUSH_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            StaticPrefs.putString(PREF_PUSH_TOKEN, token);
        }
        return token;
    }
}
