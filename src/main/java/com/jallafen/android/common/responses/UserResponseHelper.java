package com.jallafen.android.common.responses;

import com.alibaba.fastjson.JSONObject;

/**
 * Reads the outcome the user endpoints report in their JSON bodies.
 */
public class UserResponseHelper {

    /**
     * The server's error text (the body's "error"), or "Unknown error" when it has none.
     */
    public static String getErrorMessage(JSONObject json) {
        String message = json.getString("error");
        return message != null ? message : "Unknown error";
    }

    /**
     * True when the body says "success": true.
     */
    public static boolean isSuccess(JSONObject json) {
        return json.getBooleanValue("success");
    }
}
