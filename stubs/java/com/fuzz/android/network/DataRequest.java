// Replacement for the com.fuzz.android toolkit's DataRequest, written from this app's calls.
package com.fuzz.android.network;

import com.fuzz.android.volley.VolleyExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * An HTTP request run by a {@link VolleyExecutor}. Params go in the query for GET and DELETE and
 * in the body otherwise: as JSON when the content type says JSON, else form-encoded; a body set
 * with {@link #withBody} is sent instead; a file part makes the body multipart (params, parts and
 * files). The reply's body goes through the preprocessors, and the callback gets it on the main
 * thread.
 */
public class DataRequest {

    private final VolleyExecutor mExecutor;
    private final NetworkRequest mRequest = new NetworkRequest();
    private final List<ResponsePreprocessor> mPreprocessors = new ArrayList<>();

    public DataRequest(VolleyExecutor executor) {
        mExecutor = executor;
    }

    public NetworkRequest getRequest() {
        return mRequest;
    }

    public void setUrl(String url) {
        mRequest.setUrl(url);
    }

    public void setContentType(String contentType) {
        mRequest.setContentType(contentType);
    }

    public void addHeader(String name, String value) {
        mRequest.addHeader(name, value);
    }

    public void addHeaders(Map<String, String> headers) {
        if (headers != null) {
            mRequest.getHeaders().putAll(headers);
        }
    }

    public void addParams(Map<String, String> params) {
        mRequest.addParams(params);
    }

    public void withBody(String body) {
        mRequest.setBody(body);
    }

    public void addPreprocessor(ResponsePreprocessor preprocessor) {
        mPreprocessors.add(preprocessor);
    }

    public void execute(RequestCallback callback) {
        mExecutor.execute(mRequest, mPreprocessors, callback);
    }
}
