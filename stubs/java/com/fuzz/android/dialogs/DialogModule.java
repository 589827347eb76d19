// Replacement for the com.fuzz.android toolkit's DialogModule, written from this app's calls.
package com.fuzz.android.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.fuzz.android.module.FuzzModule;

/**
 * Shows alert dialogs over the activity it was created with.
 */
public class DialogModule extends FuzzModule {

    private Activity mActivity;

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        mActivity = activity;
    }

    @Override
    public void onDestroy(Activity activity) {
        mActivity = null;
    }

    /** Shows a message with an OK button; listener (may be null) gets its click. */
    public AlertDialog makeDialog(String message, String title, DialogInterface.OnClickListener listener) {
        return new AlertDialog.Builder(mActivity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .show();
    }

    /**
     * Shows a question with a positive and a negative button. The listener gets both clicks, told
     * apart by {@link DialogInterface#BUTTON_POSITIVE} / {@link DialogInterface#BUTTON_NEGATIVE}.
     */
    public AlertDialog makeQuestion(String message, String title, String positive, String negative,
                                    DialogInterface.OnClickListener listener) {
        return new AlertDialog.Builder(mActivity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positive, listener)
                .setNegativeButton(negative, listener)
                .show();
    }
}
