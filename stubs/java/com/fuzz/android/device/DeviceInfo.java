// Replacement for the com.fuzz.android toolkit's DeviceInfo, written from this app's calls.
package com.fuzz.android.device;

import android.content.Context;

public class DeviceInfo {

    /** Converts dp to whole pixels for the context's screen density. */
    public static int dip(int dp, Context context) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
