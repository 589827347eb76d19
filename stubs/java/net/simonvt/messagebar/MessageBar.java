// Replacement for net.simonvt.messagebar.MessageBar, written from this app's call: only its
// constructor is used, so it shows nothing.
package net.simonvt.messagebar;

import android.app.Activity;

public class MessageBar {
    public MessageBar(Activity activity) {
    }
}
