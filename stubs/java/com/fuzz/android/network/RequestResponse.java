// Replacement for the com.fuzz.android toolkit's RequestResponse, written from this app's calls.
package com.fuzz.android.network;

/**
 * What a request got back: the HTTP status (0 without a reply) and the data the request's
 * preprocessors made of the body (for {@code FastJSONPreprocessor}: a fastjson JSONObject or
 * JSONArray).
 */
public class RequestResponse {

    private final int mStatusCode;
    private final Object mData;

    public RequestResponse(int statusCode, Object data) {
        mStatusCode = statusCode;
        mData = data;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public Object getData() {
        return mData;
    }
}
