/*
 * Maps each API call to an endpoint path and a method prefix (GET unless one is given), and lets
 * each constant override how its query params, headers, form parts, endpoint and base URL are
 * made. AppRequest asks a constant for its URL and then calls build. build pours params, body,
 * headers and parts into a DataRequest, plus an image if withImage was called. Enum constants are
 * single shared instances, so a body or image set through setBody or withImage stays on that
 * constant between calls; build clears the image fields after use but not the body. The SYNC
 * constants keep their timestamps in StaticPrefs.
 */
package com.jallafen.android.common.requests;

import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.utils.FileUtils;
import com.jallafen.android.common.utils.StaticPrefs;
import com.fuzz.android.network.DataRequest;
import com.fuzz.android.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public enum RequestHelper {

    SYNC("sync") {
        // A stored 0 means no timestamp yet: the DB file's modified time is read, saved and sent.
        // With a stored value and useModifiedSince off, 0 is sent instead. build calls getParams
        // first, so a value that getParams has just saved is seen here as stored.
        public HashMap<String, String> getHeaders(Object... args) {
            HashMap<String, String> headers = new HashMap<>();
            long lastModified = StaticPrefs.getLong(Application.getInstance().getString(R.string.pref_last_modified), 0);
            if (lastModified == 0) {
                lastModified = FileUtils.readDBModified();
                StaticPrefs.putLong(Application.getInstance().getString(R.string.pref_last_modified), lastModified);
            } else if (!Application.useModifiedSince) {
                lastModified = 0;
            }
            headers.put("If-Modified-Since", "" + lastModified);
            headers.put("Connection", "keep-alive");
            return headers;
        }

        public HashMap<String, String> getParams(Object... args) {
            HashMap<String, String> params = new HashMap<>();

            // Same rule as getHeaders. E.g. a stored 0 and a DB time T sends T and stores it,
            // while a stored T with useModifiedSince false sends 0.
            long lastModified = StaticPrefs.getLong(Application.getInstance().getString(R.string.pref_last_modified), 0);
            if (lastModified == 0) {
                lastModified = FileUtils.readDBModified();
                StaticPrefs.putLong(Application.getInstance().getString(R.string.pref_last_modified), lastModified);
            } else if (!Application.useModifiedSince) {
                lastModified = 0;
            }

            params.put("if-modified-since", "" + lastModified);

            // The flag defaults to true when unset; with no user logged in it stays true, so a
            // later logged-in sync still sends initial.
            if (StaticPrefs.getBool(Application.getResourceString(R.string.pref_first_sync), true)) {
                // The initial flag is only sent once, and only for a logged-in user
                if (UserInfoCache.isLoggedIn()) {
                    params.put("initial", "1");
                    StaticPrefs.putBoolean(Application.getResourceString(R.string.pref_first_sync), false);
                }
            }

            return params;
        }
    },

    SYNC_INDEX("sync") {
        // Prefers the synced timestamp once it is at least 1, else the seeded one (0 when neither
        // is stored). Integer division by 1000 turns e.g. 1234567 into "1234".
        public HashMap<String, String> getHeaders(Object... args) {
            HashMap<String, String> headers = new HashMap<>();

            Long seeded = StaticPrefs.getLong("RESOURCE_SEEDED_TIMESTAMP", 0L);
            Long synced = StaticPrefs.getLong("RESOURCE_SYNCED_TIMESTAMP", 0L);

            if (synced >= 1L) {
                headers.put("if-modified-since", synced / 1000 + "");
            } else {
                headers.put("if-modified-since", seeded / 1000 + "");
            }

            return headers;
        }

        // Returns the caller's own map when args[0] is a HashMap, with its entries not checked to
        // be strings at runtime; any other input gives an empty map.
        public HashMap<String, String> getParams(Object... args) {
            if (args.length > 0 && args[0] instanceof HashMap) {
                return (HashMap<String, String>) args[0];
            }
            return new HashMap<>();
        }
    },

    EXERCISES("exercises") {
        // Joins every arg's string form with commas, e.g. 3, 7, 9 gives "3,7,9". With no args,
        // with_ids is still sent, empty.
        public HashMap<String, String> getParams(Object... args) {
            HashMap<String, String> params = new HashMap<>();

            String ids = "";
            for (int i = 0; i < args.length; i++) {
                Object id = args[i];
                ids += id;
                if (i != args.length - 1) {
                    ids += ",";
                }
            }

            params.put("with_ids", ids);
            return params;
        }
    },

    PLANS("workout-plans") {
        // Joins ids as in EXERCISES, but with_ids is left out when there are no args.
        public HashMap<String, String> getParams(Object... args) {
            HashMap<String, String> params = new HashMap<>();

            String ids = "";
            for (int i = 0; i < args.length; i++) {
                Object id = args[i];
                ids += id;
                if (i != args.length - 1) {
                    ids += ",";
                }
            }

            if (args.length > 0) {
                params.put("with_ids", ids);
            }

            return params;
        }

        @Override
        public String getEndpoint(String suffix) {
            if (StringUtils.stringNotNullOrEmpty(suffix)) {
                return suffix;
            }
            return super.getEndpoint(suffix);
        }
    },

    WORKOUT_PLAN_INDEX("workout-plans", AppRequest.GET) {
        // Same pass-through of a caller's HashMap as SYNC_INDEX.getParams.
        public HashMap<String, String> getParams(Object... args) {
            if (args.length > 0 && args[0] instanceof HashMap) {
                return (HashMap<String, String>) args[0];
            }
            return new HashMap<>();
        }
    },

    GROUPS("groups") {
        public HashMap<String, String> getParams(Object... args) {
            if (args.length > 0 && args[0] instanceof HashMap) {
                return (HashMap<String, String>) args[0];
            }
            return new HashMap<>();
        }
    },

    BADGES("badges") {
        public HashMap<String, String> getParams(Object... args) {
            HashMap<String, String> params = new HashMap<>();

            String ids = "";
            for (int i = 0; i < args.length; i++) {
                Object id = args[i];
                ids += id;
                if (i != args.length - 1) {
                    ids += ",";
                }
            }

            params.put("with_ids", ids);
            return params;
        }
    },

    /**
     * No overrides: a POST with no params, carrying only a body if one was set with setBody.
     */
    TRIAL_START("users/start_trial", AppRequest.POST),

    USER_DATA_PUT("users", AppRequest.PUT) {
        // args[0] must be a JSONObject holding a "user" object. Keys are sorted, and the
        // LinkedHashMap keeps that order; each key becomes user[key], e.g. name gives
        // "user[name]". Each value passes through String.valueOf, so a null becomes "null" before
        // sanitizing.
        public Map<String, String> getParts(Object... args) {
            final JSONObject params = ((JSONObject) args[0]).getJSONObject("user");

            LinkedHashMap<String, String> parts = new LinkedHashMap<>();

            // Get all user params for put request, in sorted key order
            ArrayList<String> keys = new ArrayList<>(params.keySet());
            Collections.sort(keys);

            for (final String key : keys) {
                parts.put(String.format("user[%1s]", key), StringUtils.stringSanitize(String.valueOf(params.get(key))));
            }

            return parts;
        }

        // A non-empty suffix replaces the user id; otherwise the logged-in user's id from
        // UserInfoCache becomes the segment, so that cache must hold user data.
        public String getEndpoint(String suffix) {
            if (StringUtils.stringNotNullOrEmpty(suffix)) {
                return suffix;
            }

            return "" + UserInfoCache.getSharedInstance().getData().getId();
        }

        public String getUrl() {
            return super.getUrl();
        }
	},

    USER_DATA_GET("users", AppRequest.GET) {
        // Same endpoint rule as USER_DATA_PUT.
        public String getEndpoint(String suffix) {
            if (StringUtils.stringNotNullOrEmpty(suffix)) {
                return suffix;
            }

            return "" + UserInfoCache.getSharedInstance().getData().getId();
        }
    },

    NOTIFICATIONS("notifications"),

    NOTIFICATIONS_READ("notifications/mark_read") {
        @Override
        public HashMap<String, String> getParams(Object... args) {
            HashMap<String, String> parameters = new HashMap<>();
            parameters.put("timestamp", args[0].toString());
            parameters.put("end", args[(args.length > 1 ? 1 : 0)].toString());
            return parameters;
        }
    },

    USER_SETTINGS("users/settings"),

    USER_UPDATE_SETTINGS("users/update_settings", AppRequest.POST),

    USER_QUESTIONS("questions"),

    USER_QUESTION_ASK("questions", AppRequest.POST),

    USER_QUESTION_COMMENT("questions", AppRequest.POST),

    /**
     * Index and show have the same path, method and no overrides, so they build the same URL for
     * the same suffix.
     */
    CONVERSATION_INDEX("conversations", AppRequest.GET),

    CONVERSATION_SHOW("conversations", AppRequest.GET),

    CONVERSATION_DELETE("conversations", AppRequest.DELETE),

    CONVERSATION_CREATE("messages", AppRequest.POST),

    CONVERSATION_MESSAGES_CREATE("conversations", AppRequest.PUT),

    USER_INDEX("users", AppRequest.GET) {
        // with_ids is sent only when ids are given, as in PLANS.
        public HashMap<String, String> getParams(Object... args) {
            HashMap<String, String> params = new HashMap<>();

            String ids = "";
            for (int i = 0; i < args.length; i++) {
                Object id = args[i];
                ids += id;
                if (i != args.length - 1) {
                    ids += ",";
                }
            }

            if (args.length > 0) {
                params.put("with_ids", ids);
            }

            return params;
        }
    },

    CLIENT_INDEX("clients", AppRequest.GET) {
        public HashMap<String, String> getParams(Object... args) {
            if (args.length > 0 && args[0] instanceof HashMap) {
                return (HashMap<String, String>) args[0];
            }
            return new HashMap<>();
        }
    },

    WORKOUTS("workouts") {
        // Needs at least two args, start date then end date, each sent as its toString form.
        public HashMap<String, String> getParams(Object... args) {
            HashMap<String, String> params = new HashMap<>();
            params.put("start_date", args[0].toString());
            params.put("end_date", args[1].toString());
            return params;
        }
    },

    WORKOUTS_PUT("workouts", AppRequest.PUT),

    WORKOUTS_POST("workouts", AppRequest.POST),

    WORKOUTS_FULL_TIMEFRAME("workouts") {
        // args may be null or empty, which leaves out both dates; non-empty args must hold at
        // least two entries. all_fields=1 is always sent.
        public HashMap<String, String> getParams(Object... args) {
            HashMap<String, String> params = new HashMap<>();
            if (args != null && args.length > 0) {
                params.put("start_date", String.valueOf(args[0]));
                params.put("end_date", String.valueOf(args[1]));
            }
            params.put("all_fields", "1");
            return params;
        }
    },

    WORKOUTS_FULL_IDS("workouts") {
        // Unlike PLANS and USER_INDEX, with_ids is sent even when it is empty.
        public HashMap<String, String> getParams(Object... args) {
            HashMap<String, String> params = new HashMap<>();

            String ids = "";
            for (int i = 0; i < args.length; i++) {
                Object id = args[i];
                ids += id;
                if (i != args.length - 1) {
                    ids += ",";
                }
            }

            params.put("with_ids", ids);
            params.put("all_fields", "1");
            return params;
        }
    },

    /**
     * Only all_fields is set; which workout is read comes from the endpoint suffix.
     */
    WORKOUT("workouts") {
        public HashMap<String, String> getParams(Object... args) {
            HashMap<String, String> params = new HashMap<>();
            params.put("all_fields", "1");
            return params;
        }
    },

    /**
     * The empty endpoint is unused because getUrl is overridden, and that URL carries no method
     * prefix, unlike the default getUrl.
     */
    SEARCH_USERS("") {
        @Override
        public HashMap<String, String> getParams(Object... args) {
            HashMap<String, String> parameters = new HashMap<>();
            // term is the string form of args[0], so at least one arg is required; limit is fixed
            // at 50.
            parameters.put("types[]", "user");
            parameters.put("limit", "50");
            parameters.put("term", args[0].toString());

            return parameters;
        }

        @Override
        public String getUrl() {
            return API_BASE_URL + "/sm/search";
        }
    },

    /**
     * Same as SEARCH_USERS, but with types[] set to gym.
     */
    SEARCH_GYMS("") {
        @Override
        public HashMap<String, String> getParams(Object... args) {
            HashMap<String, String> parameters = new HashMap<>();
            parameters.put("types[]", "gym");
            parameters.put("limit", "50");
            parameters.put("term", args[0].toString());

            return parameters;
        }

        @Override
        public String getUrl() {
            return API_BASE_URL + "/sm/search";
        }
    },

    REGISTER_PUSH("users/register_device") {
        // args[0] is cast to String, not converted, so it must already be a String.
        public HashMap<String, String> getParams(Object... args) {
            HashMap<String, String> params = new HashMap<>();
            params.put("device_token", (String) args[0]);
            params.put("platform", "android");
            return params;
        }
    };

    /**
     * Read from string resources when the enum class is first initialized, so
     * Application.getInstance() must already be set by then.
     */
    public static final String API_BASE_URL = Application.getInstance().getString(R.string.api_base_url);
    public static final String WEB_BASE_URL = Application.getInstance().getString(R.string.web_base_url);
    protected String mEndpoint;
    protected String mRequestType;
    /**
     * Per-constant state on a shared enum instance; set it just before AppRequest.execute builds
     * that constant.
     */
    private String mBody;
    private String mImageFile;
    private String mImageValueParam;

    /**
     * Without a method argument, the prefix is GET.
     */
    RequestHelper(String endpoint) {
        this.mEndpoint = endpoint;
        mRequestType = AppRequest.GET;
    }

    RequestHelper(String endpoint, String requestType) {
        this.mEndpoint = endpoint;
        mRequestType = requestType;
    }

    RequestHelper() {
        mRequestType = AppRequest.GET;
    }

    /**
     * Order: params, body, headers, then parts and image. With an image, the content type becomes
     * form-urlencoded and the parts go along as extra parts. Without one, non-empty parts become
     * form params. getRequest set JSON first, so either branch overrides it.
     */
    public RequestHelper build(DataRequest request, Object... args) {
        request.addParams(getParams(args));

        if (hasBody()) {
            request.withBody(getBody());
        }

        request.addHeaders(getHeaders(args));

        Map<String, String> parts = getParts(args);

        // With an image the parts are sent alongside it; otherwise they go as form params
        if (hasImage()) {
            request.setContentType("application/x-www-form-urlencoded; charset=utf-8");
            request.getRequest().addPart(mImageValueParam, mImageFile, true);

            if (parts != null) {
                for (String key : parts.keySet()) {
                    request.getRequest().addPart(key, parts.get(key));
                }
            }
        } else if (parts != null && !parts.isEmpty()) {
            request.setContentType("application/x-www-form-urlencoded; charset=utf-8");
            request.getRequest().addParams(parts);
        }

        // Clears the image so the next build of this shared constant does not resend it; mBody is
        // not cleared and stays until setBody changes it.
        mImageValueParam = null;
        mImageFile = null;

        return this;
    }

    public HashMap<String, String> getHeaders(Object... args) {
        return new HashMap<>();
    }

    public HashMap<String, String> getParams(Object... args) {
        return new HashMap<>();
    }

    /**
     * null means no form parts, which build checks for.
     */
    public Map<String, String> getParts(Object... args) {
        return null;
    }

    /**
     * The default endpoint is the suffix after StringUtils.stringSanitize; AppRequest.getHelperUrl
     * appends it only if the result is non-empty.
     */
    public String getEndpoint(String suffix) {
        return StringUtils.stringSanitize(suffix);
    }

    public RequestHelper setBody(String body) {
        this.mBody = body;
        return this;
    }

    public String getBody() {
        return mBody;
    }

    public boolean hasBody() {
        return StringUtils.stringNotNullOrEmpty(mBody);
    }

    /**
     * E.g. USER_DATA_PUT gives "PUT:" + API_BASE_URL + "/users"; the method prefix is part of the
     * returned string.
     */
    public String getUrl() {
        return mRequestType.concat(API_BASE_URL).concat("/").concat(mEndpoint);
    }

    /**
     * Uses the web base, not the API base, with no method prefix and a trailing slash.
     */
    public String getShareUrl() {
        return WEB_BASE_URL + "/" + mEndpoint + "/";
    }

    /**
     * valueParam names the form field for the file at path; it takes effect on the next build and
     * is then cleared.
     */
    public RequestHelper withImage(String valueParam, String path) {
        this.mImageValueParam = valueParam;
        this.mImageFile = path;

        return this;
    }

    /**
     * Decides build's branch: only a non-empty file path counts as an image.
     */
    public boolean hasImage() {
        return StringUtils.stringNotNullOrEmpty(mImageFile);
    }

    public String getImageFile() {
        return mImageFile;
    }

}
