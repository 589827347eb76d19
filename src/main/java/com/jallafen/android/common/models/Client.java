/*
 * Parses one client from a JSON dictionary, falling back to empty text and id 0 for missing keys,
 * and fetches the trainer's client list. getClients first hands any disk-cached list to onCached
 * and, unless that ends the call, fires onBegan and runs the CLIENT_INDEX request. It caches a
 * successful array under the same key and hands the parsed list to onResolved; a failure hands
 * over only an error message.
 */
package com.jallafen.android.common.models;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.requests.AppRequest;
import com.jallafen.android.common.requests.RequestHelper;
import com.jallafen.android.common.responses.AppRequestCallback;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.services.UrlDiskCache;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Model for one of a trainer's clients. A client without an account of their own has user id 0.
 */
public class Client implements Serializable {

    protected Long userId;
    public Long getUserId() { return userId; }

    protected String firstName;
    protected String lastName;
    protected String nickname;

    /**
     * dict must not be null; each key is read on its own, so a missing or null value leaves that
     * field's default.
     */
    public Client(JSONObject dict) {
        userId = 0L;
        firstName = "";
        lastName = "";
        nickname = "";

        if (dict.getLong("user_id") != null) {
            userId = dict.getLong("user_id");
        }

        if (dict.getString("first_name") != null) {
            firstName = dict.getString("first_name");
        }

        if (dict.getString("last_name") != null) {
            lastName = dict.getString("last_name");
        }

        if (dict.getString("nickname") != null) {
            nickname = dict.getString("nickname");
        }
    }

    /**
     * "first last", or whichever part exists; the nickname when both are empty.
     */
    public String getDisplayName() {
        // Both parts are joined before trimming, so a missing part leaves no stray space: first ""
        // and last "Smith" give " Smith", trimmed to "Smith"; both empty give "", and the
        // nickname, which may be empty too, is returned.
        String displayName = (firstName + " " + lastName).trim();
        return (displayName.length() > 0) ? displayName : nickname;
    }

    /********************************************************************************
     CLIENT API FUNCTIONS
     ********************************************************************************/

    /**
     * Same flow as the group list: cached clients go to onCached, and without forceReload the call
     * ends there. The cache key includes params.
     */
    public static void getClients(final Map params, boolean forceReload, final Api.ApiCallback<List<Client>, String> callback) {

        // This empty id is used for the cache lookup and passed to the request, and the put below
        // stores under the same empty value, so the next call with equal params finds the stored
        // list.
        String id = "";

        // Look for cached response:
        JSONArray cachedResponse = UrlDiskCache.getInstance().getArray(RequestHelper.CLIENT_INDEX, id, params);
        if (cachedResponse != null) {
            if (callback != null) {
                callback.onCached(Api.jsonArrayToList(cachedResponse, Client.class));
            }
            // With forceReload the cached list is still handed over while a fresh one is fetched,
            // so one call can reach both onCached and onResolved.
            if (!forceReload) {
                return;
            }
        }

        if (callback != null) {
            callback.onBegan();
        }

        AppRequest.execute(RequestHelper.CLIENT_INDEX, true, new AppRequestCallback<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                process(null, response);
            }

            @Override
            public void onFailure(Throwable error, String content) {
                process(content, null);
            }

            @Override
            public void onAuthFailure(Throwable error, String content) {
                process(content, null);
            }

            private void process(String errorMessage, JSONArray response) {
                if (response == null) {
                    // A failure with no body still resolves with a non-empty message, so a caller
                    // can test the first argument for an error.
                    if (errorMessage == null || errorMessage.length() < 1) {
                        errorMessage = "Unknown error";
                    }
                    if (callback != null) {
                        callback.onResolved(errorMessage, null);
                    }
                    return;
                }

                //Cache the response:
                UrlDiskCache.getInstance().putArray(response, RequestHelper.CLIENT_INDEX, "", params);

                if (callback != null) {
                    callback.onResolved(null, Api.jsonArrayToList(response, Client.class));
                }
            }
        }, id, params);
    }
}
