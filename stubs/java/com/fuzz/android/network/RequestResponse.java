// Replacement for the com.fuzz.android toolkit's RequestResponse, written from this app's calls.
package com.fuzz.android.network;

/**
 * What a request got back: the HTTP status (0 without a reply), the body text and the data the
 * request's preprocessors made of it (for {@code FastJSONPreprocessor}: a fastjson JSONObject or
 * JSONArray).
 */
public class RequestResponse {

    private final int mStatusCode;
    private final String mResponseString;
    private final Object mData;

    public RequestResponse(int statusCode, String responseString, Object data) {
        mStatusCode = statusCode;
        mResponseString = responseString;
        mData = data;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public String getResponseString() {
        return mResponseString;
    }

    public Object getData() {
        return mData;
    }
}
