// Replacement for the com.fuzz.android toolkit's request description (DataRequest.getRequest()),
// written from this app's calls.
package com.fuzz.android.network;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What a {@link DataRequest} sends: a "METHOD:url" string (GET:, POST:, PUT:, DELETE:; no prefix
 * means GET), headers, params, a body, text parts and file parts, content type and timeout.
 */
public class NetworkRequest {

    private String mUrl;
    private String mContentType;
    private String mBody;
    private int mTimeOut;
    private final Map<String, String> mHeaders = new LinkedHashMap<>();
    private final Map<String, String> mParams = new LinkedHashMap<>();
    private final Map<String, String> mParts = new LinkedHashMap<>();
    private final Map<String, String> mFileParts = new LinkedHashMap<>();

    public void setUrl(String url) {
        mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setContentType(String contentType) {
        mContentType = contentType;
    }

    public String getContentType() {
        return mContentType;
    }

    public void setBody(String body) {
        mBody = body;
    }

    public String getBody() {
        return mBody;
    }

    /**
     * In milliseconds.
     */
    public void setTimeOut(int timeOut) {
        mTimeOut = timeOut;
    }

    public int getTimeOut() {
        return mTimeOut;
    }

    public void addHeader(String name, String value) {
        mHeaders.put(name, value);
    }

    public Map<String, String> getHeaders() {
        return mHeaders;
    }

    public void addParams(Map<String, String> params) {
        if (params != null) {
            mParams.putAll(params);
        }
    }

    public Map<String, String> getParams() {
        return mParams;
    }

    /**
     * A text part of a multipart body.
     */
    public void addPart(String name, String value) {
        mParts.put(name, value);
    }

    /**
     * A part; with {@code isFile} the value is the path of a file whose content is sent, which
     * makes the body multipart.
     */
    public void addPart(String name, String value, boolean isFile) {
        (isFile ? mFileParts : mParts).put(name, value);
    }

    public Map<String, String> getParts() {
        return mParts;
    }

    public Map<String, String> getFileParts() {
        return mFileParts;
    }
}
