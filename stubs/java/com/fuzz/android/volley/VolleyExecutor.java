// Replacement for the com.fuzz.android toolkit's VolleyExecutor, written from this app's calls.
package com.fuzz.android.volley;

import com.alibaba.fastjson.JSON;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.NoCache;
import com.dachev.util.QueryString;
import com.fuzz.android.network.NetworkRequest;
import com.fuzz.android.network.RequestCallback;
import com.fuzz.android.network.RequestResponse;
import com.fuzz.android.network.ResponsePreprocessor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Runs {@link NetworkRequest}s on a Volley RequestQueue (no cache) over the given HTTP stack;
 * Volley delivers the results on the main looper. Requests take the retry policy set last, or
 * one with their own timeout when none is set.
 */
public class VolleyExecutor {

    private final RequestQueue mQueue;
    private RetryPolicy mRetryPolicy;

    public VolleyExecutor(HttpStack stack) {
        mQueue = new RequestQueue(new NoCache(), new BasicNetwork(stack));
        mQueue.start();
    }

    public void setRetryPolicy(RetryPolicy retryPolicy) {
        mRetryPolicy = retryPolicy;
    }

    public void execute(NetworkRequest request, List<ResponsePreprocessor> preprocessors, RequestCallback callback) {
        ExecutorRequest volleyRequest = new ExecutorRequest(request, preprocessors, callback);
        volleyRequest.setRetryPolicy(mRetryPolicy != null ? mRetryPolicy
                : new DefaultRetryPolicy(request.getTimeOut() > 0 ? request.getTimeOut()
                : DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 1f));
        volleyRequest.setShouldCache(false);
        mQueue.add(volleyRequest);
    }

    private static int method(String url) {
        if (url.startsWith("POST:")) {
            return Request.Method.POST;
        } else if (url.startsWith("PUT:")) {
            return Request.Method.PUT;
        } else if (url.startsWith("DELETE:")) {
            return Request.Method.DELETE;
        }
        return Request.Method.GET;
    }

    /**
     * The url without its method prefix, with the params as query for GET and DELETE.
     */
    private static String address(NetworkRequest request, int method) {
        String url = request.getUrl().replaceFirst("^(GET|POST|PUT|DELETE):", "");
        if ((method == Request.Method.GET || method == Request.Method.DELETE) && !request.getParams().isEmpty()) {
            url += (url.contains("?") ? "&" : "?") + QueryString.createQueryString(request.getParams());
        }
        return url;
    }

    private static class ExecutorRequest extends Request<RequestResponse> {

        private final NetworkRequest mRequest;
        private final List<ResponsePreprocessor> mPreprocessors;
        private final RequestCallback mCallback;
        private final String mBoundary = "----Boundary" + UUID.randomUUID().toString().replace("-", "");
        private RequestResponse mErrorResponse;

        ExecutorRequest(NetworkRequest request, List<ResponsePreprocessor> preprocessors, RequestCallback callback) {
            super(method(request.getUrl()), address(request, method(request.getUrl())), null);
            mRequest = request;
            mPreprocessors = preprocessors;
            mCallback = callback;
        }

        private boolean isMultipart() {
            return !mRequest.getFileParts().isEmpty();
        }

        @Override
        public Map<String, String> getHeaders() {
            return mRequest.getHeaders();
        }

        @Override
        public String getBodyContentType() {
            if (isMultipart()) {
                return "multipart/form-data; boundary=" + mBoundary;
            }
            return mRequest.getContentType() != null ? mRequest.getContentType() : super.getBodyContentType();
        }

        @Override
        public byte[] getBody() {
            if (isMultipart()) {
                return multipartBody();
            }
            if (mRequest.getBody() != null) {
                return mRequest.getBody().getBytes(StandardCharsets.UTF_8);
            }
            if (mRequest.getParams().isEmpty()) {
                return null;
            }
            String body = getBodyContentType().contains("json") ? JSON.toJSONString(mRequest.getParams())
                    : QueryString.createQueryString(mRequest.getParams());
            return body.getBytes(StandardCharsets.UTF_8);
        }

        private byte[] multipartBody() {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                for (Map<String, String> texts : new Map[]{mRequest.getParams(), mRequest.getParts()}) {
                    for (Map.Entry<String, String> part : texts.entrySet()) {
                        out.write(("--" + mBoundary + "\r\nContent-Disposition: form-data; name=\"" + part.getKey()
                                + "\"\r\n\r\n" + (part.getValue() == null ? "" : part.getValue()) + "\r\n")
                                .getBytes(StandardCharsets.UTF_8));
                    }
                }
                for (Map.Entry<String, String> part : mRequest.getFileParts().entrySet()) {
                    File file = new File(part.getValue());
                    out.write(("--" + mBoundary + "\r\nContent-Disposition: form-data; name=\"" + part.getKey()
                            + "\"; filename=\"" + file.getName() + "\"\r\nContent-Type: "
                            + (file.getName().toLowerCase().matches(".*\\.jpe?g") ? "image/jpeg" : "application/octet-stream")
                            + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                    out.write(Files.readAllBytes(file.toPath()));
                    out.write("\r\n".getBytes(StandardCharsets.UTF_8));
                }
                out.write(("--" + mBoundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            return out.toByteArray();
        }

        /**
         * The body text, run through the preprocessors.
         */
        private Object preprocess(NetworkResponse response) throws Exception {
            Object data = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            for (ResponsePreprocessor preprocessor : mPreprocessors) {
                data = preprocessor.process(data);
            }
            return data;
        }

        /**
         * Runs off the main thread. A body the preprocessors cannot read fails the request.
         */
        @Override
        protected Response<RequestResponse> parseNetworkResponse(NetworkResponse response) {
            try {
                return Response.success(new RequestResponse(response.statusCode, preprocess(response)), null);
            } catch (Exception e) {
                mErrorResponse = new RequestResponse(response.statusCode, null);
                return Response.error(new ParseError(e));
            }
        }

        /**
         * Runs off the main thread: keeps the status and data the server sent with the error.
         */
        @Override
        protected VolleyError parseNetworkError(VolleyError error) {
            if (error.networkResponse != null) {
                Object data = null;
                try {
                    data = preprocess(error.networkResponse);
                } catch (Exception e) {
                    // the error's body is not data
                }
                mErrorResponse = new RequestResponse(error.networkResponse.statusCode, data);
            }
            return error;
        }

        @Override
        protected void deliverResponse(RequestResponse response) {
            mCallback.done(response, null, null);
        }

        @Override
        public void deliverError(VolleyError error) {
            mCallback.done(mErrorResponse != null ? mErrorResponse : new RequestResponse(0, null), error, error.getMessage());
        }
    }
}
