/*
 * Models a group parsed from a JSON object, and provides static calls that load the group list and
 * a single group through AppRequest, with UrlDiskCache in front. Both loaders report a cache hit
 * through onCached and return early unless forceReload is set. Otherwise they call onBegan, send
 * the request and route every outcome into one process method, which caches a successful response
 * and calls onResolved. The list call can drop premium groups after parsing, for cached and fresh
 * data alike, while the cache keeps the unfiltered array.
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
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Group implements Serializable {

    protected Long groupId;
    public Long getGroupId() { return groupId; }

    protected String name;
    public String getName() { return name; }

    protected String description;
    public String getDescription() { return description; }

    protected String imageUrl;
    public String getImageUrl() { return imageUrl; }

    protected Boolean isPremium;
    public Boolean getIsPremium() { return isPremium; }

    /**
     * Defaults are set first, so every field is non-null even when a key is missing. In particular
     * isPremium stays false unless premium is present, which filterPremiumGroups relies on when it
     * unboxes the flag.
     */
    public Group(JSONObject dict) {
        groupId = 0L;
        name = "";
        description = "";
        imageUrl = "";
        isPremium = false;

        if (dict.getLong("id") != null) {
            groupId = dict.getLong("id");
        }

        if (dict.getString("name") != null) {
            name = dict.getString("name");
        }

        if (dict.getString("description") != null) {
            description = dict.getString("description");
        }

        if (dict.getString("image_url") != null) {
            imageUrl = dict.getString("image_url");
        }

        if (dict.getBoolean("premium") != null) {
            isPremium = dict.getBoolean("premium");
        }
    }

    /********************************************************************************
     GROUP API FUNCTIONS
     ********************************************************************************/

    public static void getGroups(final Map params, final boolean filterPremium, boolean forceReload, final Api.ApiCallback<List<Group>, String> callback) {

        // The list has no id. params goes with the empty id to the cache read, the cache write and
        // the request, so an entry is looked up with the same arguments it was stored under.
        String id = "";

        // Look for cached response:
        JSONArray cachedResponse = UrlDiskCache.getInstance().getArray(RequestHelper.GROUPS, id, params);
        if (cachedResponse != null) {
            if (callback != null) {
                List<Group> list = Api.jsonArrayToList(cachedResponse, Group.class);
                // Filtering runs after parsing, so one cached array serves callers that filter and
                // callers that do not.
                callback.onCached(filterPremium ? filterPremiumGroups(list) : list);
            }
            if (!forceReload) {
                return;
            }
        }

        if (callback != null) {
            callback.onBegan();
        }

        AppRequest.execute(RequestHelper.GROUPS, true, new AppRequestCallback<JSONArray>() {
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

            // A null response means failure: empty or missing error text becomes "Unknown error"
            // and nothing is cached.
            private void process(String errorMessage, JSONArray response) {
                if (response == null) {
                    if (errorMessage == null || errorMessage.length() < 1) {
                        errorMessage = "Unknown error";
                    }
                    if (callback != null) {
                        callback.onResolved(errorMessage, null);
                    }
                    return;
                }

                //Cache the response:
                UrlDiskCache.getInstance().putArray(response, RequestHelper.GROUPS, "", params);

                // The stored array is unfiltered; filterPremium only shapes what this caller
                // receives.
                if (callback != null) {
                    List<Group> resolvedResponse = Api.jsonArrayToList(response, Group.class);
                    callback.onResolved(null, filterPremium ? filterPremiumGroups(resolvedResponse) : resolvedResponse);
                }
            }
        }, id, params);
    }

    /**
     * Uses the same GROUPS request as getGroups, but with the group id and no params, and reads
     * and writes the cache as a single object under that id.
     */
    public static void getGroup(final Long groupId, boolean forceReload, final Api.ApiCallback<Group, String> callback) {

        String id = "" + groupId;

        // Look for cached response:
        JSONObject cachedResponse = UrlDiskCache.getInstance().getObject(RequestHelper.GROUPS, id);
        if (cachedResponse != null) {
            if (callback != null) {
                callback.onCached(new Group(cachedResponse));
            }
            if (!forceReload) {
                return;
            }
        }

        if (callback != null) {
            callback.onBegan();
        }

        AppRequest.execute(RequestHelper.GROUPS, true, new AppRequestCallback<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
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

            private void process(String errorMessage, JSONObject response) {
                if (response == null) {
                    if (errorMessage == null || errorMessage.length() < 1) {
                        errorMessage = "Unknown error";
                    }
                    if (callback != null) {
                        callback.onResolved(errorMessage, null);
                    }
                    return;
                }

                //Cache the response:
                UrlDiskCache.getInstance().putObject(response, RequestHelper.GROUPS, "" + groupId);

                if (callback != null) {
                    callback.onResolved(null, new Group(response));
                }
            }
        }, id);
    }

    /**
     * Builds a new list of the non-premium groups in their original order and leaves the input
     * unchanged. An empty input gives an empty list. For example, premium flags [false, true,
     * false] keep the first and third groups.
     */
    private static List<Group> filterPremiumGroups(List<Group> groups) {
        List<Group> filteredGroups = new ArrayList<Group>();
        for (Group g : groups) {
            if (!g.isPremium) {
                filteredGroups.add(g);
            }
        }
        return filteredGroups;
    }
}
