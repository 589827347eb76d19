package com.jallafen.android.common.responses;

import android.content.Intent;
import android.net.Uri;

import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Turns a push notification's link into a deep link, which MainActivity then opens as any other.
 */
public class NotificationResponseHelper {

    /**
     * Makes the intent's "notificationUrl" (absolute, or a path on the web site) its VIEW data.
     * Returns false: the screen is chosen by MainActivity's deep-link handling, which runs next.
     */
    public static boolean applyNotificationIntent(Intent intent) {
        try {
            URL url = new URL(new URL(Application.getResourceString(R.string.web_base_url)), intent.getStringExtra("notificationUrl"));
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(url.toString()));
        } catch (MalformedURLException e) {
            // not a link: nothing to open
        }
        return false;
    }
}
