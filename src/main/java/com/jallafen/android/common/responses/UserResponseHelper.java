package com.jallafen.android.common.responses;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Reads the outcome the user endpoints report in their JSON bodies.
 */
public class UserResponseHelper {

    private static final String DEFAULT_ERROR = "Unknown error";

    /**
     * The server's error text: "error" (text or list), "errors" (text, list, or field to messages
     * as in {"errors": {"email": ["has already been taken"]}}, which gives "email has already been
     * taken"), or "message". Falls back to "Unknown error".
     */
    public static String getErrorMessage(JSONObject json) {
        String message = findErrorMessage(json);
        return message != null ? message : DEFAULT_ERROR;
    }

    /**
     * The server's error text, or null when the body has none.
     */
    static String findErrorMessage(JSONObject json) {
        if (json == null) {
            return null;
        }
        for (String key : new String[]{"error", "errors", "message"}) {
            String message = messageOf(json.get(key));
            if (message != null && message.length() > 0) {
                return message;
            }
        }
        return null;
    }

    /**
     * True when the body says "success": true.
     */
    public static boolean isSuccess(JSONObject json) {
        return json != null && Boolean.TRUE.equals(json.getBoolean("success"));
    }

    private static String messageOf(Object value) {
        if (value instanceof JSONArray) {
            JSONArray list = (JSONArray) value;
            return list.isEmpty() ? null : messageOf(list.get(0));
        }
        if (value instanceof JSONObject) {
            JSONObject fields = (JSONObject) value;
            for (String field : fields.keySet()) {
                String message = messageOf(fields.get(field));
                if (message != null) {
                    return field + " " + message;
                }
            }
            return null;
        }
        return value != null ? value.toString() : null;
    }
}
