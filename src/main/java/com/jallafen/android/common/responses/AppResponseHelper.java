package com.jallafen.android.common.responses;

import com.alibaba.fastjson.JSONObject;
import com.fuzz.android.network.RequestResponse;

/**
 * Tells good API replies from failed ones and reads what a failure says.
 */
public class AppResponseHelper {

    private static final int HTTP_UNAUTHORIZED = 401;

    /**
     * A reply is valid when the request raised nothing and it carries a JSON value.
     */
    public static boolean isValidResponse(RequestResponse response, Throwable throwable, String tag) {
        return throwable == null && response != null && response.getData() != null;
    }

    /**
     * The request was refused because the user is not (or no longer) signed in.
     */
    public static boolean isAuthFailure(RequestResponse response) {
        return response != null && response.getStatusCode() == HTTP_UNAUTHORIZED;
    }

    /**
     * The error text of a failed request: the server's own message (a JSON body's "error"), else
     * the exception's message (may be null).
     */
    public static String getErrorMessage(RequestResponse response, Throwable throwable) {
        String message = null;
        if (response != null && response.getData() instanceof JSONObject) {
            message = ((JSONObject) response.getData()).getString("error");
        }
        if (message == null && throwable != null) {
            message = throwable.getMessage();
        }
        return message;
    }
}
