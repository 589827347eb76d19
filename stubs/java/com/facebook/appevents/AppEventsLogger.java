// Stand-in for the Facebook app-events SDK: notes the activation in the log, sends nothing.
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {
    public static void activateApp(Context context) {
        Log.d("AppEventsLogger", "app activated");
    }
}
