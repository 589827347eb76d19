package com.jallafen.android.common.views;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

/**
 * A progress dialog shown while a request runs. dismiss() closes it and shows the final message;
 * after the time-out it closes on its own.
 */
public class LoadingDialog {

    private final Context mContext;
    private final Handler mHandler = new Handler();
    private ProgressDialog mDialog;

    private String mMessage;
    private String mFinalMessage;
    private int mTimeOut;

    private final Runnable mTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            close();
        }
    };

    public LoadingDialog(Context context) {
        mContext = context;
    }

    public LoadingDialog setMessage(String message) {
        mMessage = message;
        return this;
    }

    public LoadingDialog setFinalMessage(String finalMessage) {
        mFinalMessage = finalMessage;
        return this;
    }

    /**
     * @param timeOut milliseconds after which the dialog closes without a final message
     */
    public LoadingDialog setTimeOut(int timeOut) {
        mTimeOut = timeOut;
        return this;
    }

    public void show() {
        if (mDialog != null) {
            return;
        }
        mDialog = new ProgressDialog(mContext);
        mDialog.setMessage(mMessage);
        mDialog.setIndeterminate(true);
        mDialog.setCancelable(false);
        mDialog.show();
        if (mTimeOut > 0) {
            mHandler.postDelayed(mTimeOutRunnable, mTimeOut);
        }
    }

    public void dismiss() {
        if (close() && mFinalMessage != null) {
            Toast.makeText(mContext, mFinalMessage, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * @return whether the dialog was showing
     */
    private boolean close() {
        mHandler.removeCallbacks(mTimeOutRunnable);
        if (mDialog == null) {
            return false;
        }
        if (mDialog.isShowing()) {
            mDialog.dismiss();
        }
        mDialog = null;
        return true;
    }
}
