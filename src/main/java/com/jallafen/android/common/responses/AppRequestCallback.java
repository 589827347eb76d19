package com.jallafen.android.common.responses;

import android.util.Log;

import com.fuzz.android.network.RequestCallback;
import com.fuzz.android.network.RequestResponse;
import com.fuzz.android.util.StringUtils;

/**
 * A request callback that checks the reply and hands it on as the expected JSON type
 * (JSONObject or JSONArray). Exactly one of onResponse, onFailure or onAuthFailure (the server
 * answered 401) runs, then onCompleted.
 */
public abstract class AppRequestCallback<T> implements RequestCallback {

    private static final String TAG = "AppRequestCallback";
    private static final String DEFAULT_FAILURE = "Failed to connect to server";

    @SuppressWarnings("unchecked")
    @Override
    public void done(RequestResponse response, Throwable throwable, String tag) {
        try {
            if (AppResponseHelper.isValidResponse(response, throwable, tag)) {
                onResponse((T) response.getData());
            } else {
                String message = AppResponseHelper.getErrorMessage(response, throwable);
                if (AppResponseHelper.isAuthFailure(response)) {
                    onAuthFailure(throwable, message);
                } else {
                    onFailure(throwable, message);
                }
            }
        } finally {
            onCompleted();
        }
    }

    public abstract void onResponse(T response);

    /**
     * Logs the failure; overrides call super and then tell their receiver.
     */
    public void onFailure(Throwable e, String message) {
        Log.w(TAG, getFailureMessage(e, message));
    }

    /**
     * Handled as any other failure unless overridden.
     */
    public void onAuthFailure(Throwable e, String message) {
        onFailure(e, message);
    }

    /**
     * Runs last, after success or failure.
     */
    public void onCompleted() {
    }

    /**
     * The text to show for a failure: the message onFailure was given (the server's or the
     * exception's) when there is one, else a generic connection failure.
     */
    public static String getFailureMessage(Throwable e, String message) {
        return StringUtils.stringNotNullOrEmpty(message) ? message : DEFAULT_FAILURE;
    }
}
