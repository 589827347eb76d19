package com.jallafen.android.common.responses;

import android.content.Intent;
import android.os.Bundle;

import com.fuzz.android.util.ClassUtil;
import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.fragments.WebFragment;
import com.jallafen.android.common.fragments.exercises.ExerciseFragment;
import com.jallafen.android.common.fragments.plans.PlanFragment;

import java.net.URL;

/**
 * Turns a push notification's link into the screen MainActivity opens, the way its deep links do.
 */
public class NotificationResponseHelper {

    /**
     * Reads the intent's "notificationUrl" (absolute, or a path on the web site) and, for a group,
     * exercise or plan page, puts the "fragment_load", "$tag" and "fragment_extras" extras on the
     * intent. Returns whether it did.
     */
    public static boolean applyNotificationIntent(Intent intent) {
        String notificationUrl = intent.getStringExtra("notificationUrl");
        if (notificationUrl == null) {
            return false;
        }
        URL url;
        try {
            url = new URL(new URL(Application.getResourceString(R.string.web_base_url)), notificationUrl);
        } catch (Exception e) {
            return false;
        }

        String path = url.getPath();
        String fragmentClass;
        String tag;
        Bundle extras = new Bundle();
        if (path.startsWith("/groups/")) {
            fragmentClass = ClassUtil.getPackageClassName(WebFragment.class);
            extras.putString("Url", url.toString());
            extras.putBoolean("ShowBack", true);
            tag = Application.getResourceString(R.string.tag_web) + url;
        } else if (path.startsWith("/exercises/")) {
            fragmentClass = ClassUtil.getPackageClassName(ExerciseFragment.class);
            extras.putString("exerciseSlug", getLastPathComponent(path));
            tag = Application.getResourceString(R.string.tag_exercise);
        } else if (path.startsWith("/workout-plans/")) {
            fragmentClass = ClassUtil.getPackageClassName(PlanFragment.class);
            extras.putString("planIdOrSlug", getLastPathComponent(path));
            tag = Application.getResourceString(R.string.tag_plan);
        } else {
            return false;
        }

        intent.putExtra("fragment_load", fragmentClass);
        intent.putExtra("$tag", tag);
        intent.putExtra("fragment_extras", extras);
        return true;
    }

    private static String getLastPathComponent(String path) {
        return path.replaceFirst(".*/([^/]+)/?$", "$1");
    }
}
