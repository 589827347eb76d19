package com.jallafen.android.common.services;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.dachev.util.QueryString;
import com.fuzz.android.network.RequestCallback;
import com.fuzz.android.network.RequestResponse;
import com.jallafen.android.common.requests.AppRequest;
import com.jallafen.android.common.responses.AppResponseHelper;
import com.jallafen.android.common.utils.ListUtils;
import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Requests on full API URLs, answered through one callback with an ApiResponse. GET replies are
 * kept in UrlDiskCache under the URL with its query, and the cache policy says how a cached reply
 * is used. Requests go through AppRequest, so a signed-in user's API-TOKEN is sent.
 */
public class Api {

    public enum HTTPCachePolicy {
        /** Ask the server; answer from the cache only when the request fails. */
        PriorityFresh,
        /** Answer from the cache when it has the reply, and refresh the cache from the server. */
        PriorityCache,
        /** Answer from the cache when it has the reply; otherwise ask the server. */
        XOR
    }

    /**
     * Progress of a model request: cached data (if any), then the request start, then the result
     * or an error.
     */
    public interface ApiCallback<T, E> {
        void onCached(T result);

        void onBegan();

        void onResolved(E error, T result);
    }

    public interface ApiResolvedCallback {
        /**
         * exception is null on success. response is never null: on failure it holds the error
         * body the server sent, if any.
         */
        void onResolved(Throwable exception, ApiResponse response);
    }

    public static class ApiResponse {
        private final Object json;
        private Object result;

        public ApiResponse(Object json) {
            this.json = json;
        }

        /**
         * The reply's JSON value (JSONObject or JSONArray), or null when there was none.
         */
        public Object getJson() {
            return json;
        }

        /**
         * What the model made of the reply, set by the model before it resolves.
         */
        public Object getResult() {
            return result;
        }

        public void setResult(Object result) {
            this.result = result;
        }
    }

    private static Api sInstance;

    public static synchronized Api getInstance() {
        if (sInstance == null) {
            sInstance = new Api();
        }
        return sInstance;
    }

    public void get(String url, Map params, HTTPCachePolicy cachePolicy, final ApiResolvedCallback callback) {
        final String fullUrl = urlWithParams(url, params);
        final Object cached = UrlDiskCache.getInstance().getJson(fullUrl);

        if (cached != null && cachePolicy != HTTPCachePolicy.PriorityFresh) {
            callback.onResolved(null, new ApiResponse(cached));
            if (cachePolicy == HTTPCachePolicy.PriorityCache) {
                // refresh the cache only; the caller already has its answer
                request(AppRequest.GET, fullUrl, true, null);
            }
            return;
        }

        request(AppRequest.GET, fullUrl, true, new ApiResolvedCallback() {
            @Override
            public void onResolved(Throwable exception, ApiResponse response) {
                if (exception != null && cached != null) {
                    callback.onResolved(null, new ApiResponse(cached));
                } else {
                    callback.onResolved(exception, response);
                }
            }
        });
    }

    /**
     * The parameters go in the URL's query string, like the GET parameters. Replies are not
     * cached.
     */
    public void post(String url, Object params, ApiResolvedCallback callback) {
        request(AppRequest.POST, urlWithParams(url, (Map) JSON.toJSON(params)), false, callback);
    }

    private void request(String method, final String url, final boolean cache, final ApiResolvedCallback callback) {
        AppRequest.execute(method + url, true, new RequestCallback() {
            @Override
            public void done(RequestResponse requestResponse, Throwable throwable, String tag) {
                ApiResponse response = new ApiResponse(requestResponse != null ? requestResponse.getData() : null);
                Throwable exception = null;
                if (AppResponseHelper.isValidResponse(requestResponse, throwable, tag)) {
                    if (cache) {
                        UrlDiskCache.getInstance().putJson(url, response.getJson());
                    }
                } else {
                    exception = throwable != null ? throwable : new Exception("Request failed: " + url);
                }
                if (callback != null) {
                    callback.onResolved(exception, response);
                }
            }
        });
    }

    /**
     * Builds one object per element through the class's JSONObject constructor.
     */
    public static <T> List<T> jsonArrayToList(JSONArray array, Class<T> clazz) {
        return ListUtils.getListFromJson(clazz, array, new ArrayList<T>());
    }

    /**
     * Appends params as a query string with sorted keys, so one request always has one URL (and
     * one cache entry). Nested maps go as user[email]=...; lists are sent comma-joined
     * ("with_ids=3,7,9"), as RequestHelper does.
     */
    static String urlWithParams(String url, Map params) {
        if (params == null || params.isEmpty()) {
            return url;
        }
        TreeMap<String, String> query = new TreeMap<String, String>();
        flatten(query, null, params);
        return url + (url.contains("?") ? "&" : "?") + QueryString.createQueryString(query);
    }

    private static void flatten(Map<String, String> query, String prefix, Map<?, ?> params) {
        for (Map.Entry<?, ?> entry : params.entrySet()) {
            String key = prefix == null ? String.valueOf(entry.getKey()) : prefix + "[" + entry.getKey() + "]";
            Object value = entry.getValue();
            if (value instanceof Map) {
                flatten(query, key, (Map<?, ?>) value);
            } else if (value instanceof Collection) {
                query.put(key, Joiner.on(',').join((Collection<?>) value));
            } else if (value != null) {
                query.put(key, String.valueOf(value));
            }
        }
    }
}
