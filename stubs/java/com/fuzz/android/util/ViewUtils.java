// Replacement for the com.fuzz.android toolkit's ViewUtils, written from this app's calls.
package com.fuzz.android.util;

import android.app.Activity;
import android.view.View;

/**
 * Visibility helpers.
 */
public class ViewUtils {

    /** Shows the views when condition holds, otherwise sets them GONE. */
    public static void setViewVisibilityWithCondition(boolean condition, View... views) {
        setVisibility(condition ? View.VISIBLE : View.GONE, views);
    }

    public static void setViewsGone(View... views) {
        setVisibility(View.GONE, views);
    }

    /** Sets the activity's views with the given ids GONE. */
    public static void setViewsGone(Activity activity, int... ids) {
        for (int id : ids) {
            activity.findViewById(id).setVisibility(View.GONE);
        }
    }

    /** Makes the activity's views with the given ids VISIBLE. */
    public static void setViewsVisible(Activity activity, int... ids) {
        for (int id : ids) {
            activity.findViewById(id).setVisibility(View.VISIBLE);
        }
    }

    private static void setVisibility(int visibility, View... views) {
        for (View v : views) {
            v.setVisibility(visibility);
        }
    }
}
