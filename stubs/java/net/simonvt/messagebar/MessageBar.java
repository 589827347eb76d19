// Replacement for net.simonvt.messagebar.MessageBar, written from this app's call: only its
// constructor is used, so it keeps the activity it would show messages in.
package net.simonvt.messagebar;

import android.app.Activity;

public class MessageBar {
    private final Activity activity;

    public MessageBar(Activity activity) {
        this.activity = activity;
    }
}
