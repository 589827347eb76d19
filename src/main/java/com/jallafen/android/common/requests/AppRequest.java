/*
 * Builds and sends the app's HTTP calls through one lazily created, shared Volley executor.
 * execute takes a RequestHelper constant and turns it into a URL. It then opens a DataRequest with
 * JSON headers and an optional API token, lets the constant add its params, body, headers and
 * parts, and runs it with the caller's callback. The retry policy and timeout sit on the shared
 * executor and are reset each time a request is built. callSync and the get methods are
 * fixed-argument shortcuts over execute.
 */
package com.jallafen.android.common.requests;

import com.activeandroid.interfaces.ObjectReceiver;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.HttpClientStack;
import com.dachev.util.QueryString;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.objects.sync.SyncResponseObject;
import com.jallafen.android.common.responses.AppResponseHelper;
import com.jallafen.android.common.utils.FuzzyCookieMonster;
import com.fuzz.android.fastparser.FastJSONPreprocessor;
import com.fuzz.android.network.DataRequest;
import com.fuzz.android.network.RequestCallback;
import com.fuzz.android.network.RequestResponse;
import com.fuzz.android.util.StringUtils;
import com.fuzz.android.volley.VolleyExecutor;

import java.util.HashMap;

public class AppRequest {
    /**
     * Method prefixes that RequestHelper.getUrl puts in front of the URL, e.g. "GET:" before the
     * API base URL; each ends in a colon.
     */
    public static final String POST = "POST:";
    public static final String PUT = "PUT:";
    public static final String GET = "GET:";
    public static final String DELETE = "DELETE:";
    /**
     * Timeouts are in milliseconds, as passed to DefaultRetryPolicy; sDEFAULT_TIMEOUT (15000) is
     * used when a caller gives none.
     */
    public static int LONGEST_TIMEOUT = 120000;
    public static int LONG_TIMEOUT = 30000;
    private static String TAG = AppRequest.class.getSimpleName();
    /**
     * Shared by every request; null until getExecutor first runs, and null again after
     * clearExecutor.
     */
    private static VolleyExecutor mExecutor;
    private static int sDEFAULT_TIMEOUT = 15000;

    public static VolleyExecutor getExecutor() {
        if (mExecutor == null) {
            mExecutor = new VolleyExecutor(new HttpClientStack(FuzzyCookieMonster.getClient()));
        }
        // Runs on every call, so any timeout left by an earlier getRequest is set back to 15000
        // ms, with no retries and a backoff multiplier of 1.
        mExecutor.setRetryPolicy(new DefaultRetryPolicy(sDEFAULT_TIMEOUT, 0, 1f));
        return mExecutor;
    }

    /**
     * The next getExecutor call builds a new executor.
     */
    public static void clearExecutor() {
        mExecutor = null;
    }

    static DataRequest getRequest(int timeout) {
        DataRequest request = new DataRequest(getExecutor());
        // Must come after getExecutor, which has just reset the policy to the default. The policy
        // lives on the shared executor, so it holds the timeout of whichever request was built
        // last.
        mExecutor.setRetryPolicy(new DefaultRetryPolicy(timeout, 0, 1f));
        request.getRequest().setTimeOut(timeout);
        return request;
    }

    private static DataRequest getRequest(String url, boolean authenticated, int timeout) {
        DataRequest request = getRequest(timeout);
        request.setUrl(url);
        request.setContentType("application/json; charset=utf-8");

        // API-TOKEN is added only when auth is asked for, a user is logged in and the token is
        // non-empty. Otherwise the request goes out without it and no error is raised here.
        if (authenticated) {
            if (UserInfoCache.isLoggedIn()) {
                String token = UserInfoCache.getSharedInstance().getData().getAuth_token();
                if (StringUtils.stringNotNullOrEmpty(token)) {
                    request.addHeader("API-TOKEN", token);
                }
            }
        }

        request.addHeader("Accept", "application/json");
        request.addHeader("PLATFORM_NAME", "android");
        request.addHeader("PLATFORM-NAME", "android");
        request.addPreprocessor(new FastJSONPreprocessor());

        return request;
    }

    public static void execute(RequestHelper requestHelper, boolean requiresAuth, RequestCallback requestCallback, String endpointSuffix, Object... args) {
        execute(requestHelper, requiresAuth, requestCallback, endpointSuffix, sDEFAULT_TIMEOUT, args);
    }

    /**
     * timeout is unboxed, so it must not be null. build runs after getRequest, so a helper with
     * parts or an image replaces the JSON content type set there.
     */
    public static void execute(RequestHelper requestHelper, boolean requiresAuth, RequestCallback requestCallback, String endpointSuffix, Integer timeout, Object... args) {
        DataRequest request = getRequest(getHelperUrl(requestHelper, endpointSuffix), requiresAuth, timeout.intValue());
        requestHelper.build(request, args);
        request.execute(requestCallback);
    }

    public static void execute(String url, boolean authenticated, RequestCallback requestCallback) {
        getRequest(url, authenticated, sDEFAULT_TIMEOUT).execute(requestCallback);
    }

    /**
     * Appends the helper's endpoint as one more path segment only when it is non-empty; e.g. PLANS
     * with suffix "12" gives "GET:" + API_BASE_URL + "/workout-plans/12".
     */
    public static String getHelperUrl(RequestHelper helper, String endpointSuffix) {
        String url = helper.getUrl();

        final String endpoint = helper.getEndpoint(endpointSuffix);
        if (StringUtils.stringNotNullOrEmpty(endpoint)) {
            url += "/" + endpoint;
        }
        return url;
    }

    /**
     * Builds the same URL plus a query string from the helper's params; no "?" is added when the
     * map is null or empty.
     */
    public static String getFullHelperUrl(RequestHelper helper, String endpointSuffix, Object... args) {
        String url = getHelperUrl(helper, endpointSuffix);

        // getParams runs once here: for SYNC, that call adds "initial" and clears the first-sync
        // preference.
        HashMap<String, String> params = helper.getParams(args);
        if (params != null && params.values().size() > 0) {
            url += "?" + QueryString.createQueryString(params);
        }

        return url;
    }

    /**
     * Uses SYNC with the auth token, an empty suffix and no args. The receiver gets a
     * SyncResponseObject built from the JSON data, or null when AppResponseHelper rejects the
     * response or error.
     */
    public static void callSync(final ObjectReceiver<SyncResponseObject> syncResponseObjectReceiver) {
        execute(RequestHelper.SYNC, true, new RequestCallback() {
            @Override
            public void done(RequestResponse requestResponse, Throwable throwable, String tag) {
                if (AppResponseHelper.isValidResponse(requestResponse, throwable, tag)) {
                    SyncResponseObject syncResponseObject = new SyncResponseObject((JSONObject) requestResponse.getData());
                    syncResponseObjectReceiver.onObjectReceived(syncResponseObject);
                } else {
                    syncResponseObjectReceiver.onObjectReceived(null);
                }
            }
        }, "");
    }

    /**
     * Unlike getWorkouts and getExercises, this is sent without the API token; args are joined
     * into the with_ids param.
     */
    public static void getBadges(RequestCallback requestCallback, Object... args) {
        execute(RequestHelper.BADGES, false, requestCallback, "", args);
    }

    /**
     * Uses WORKOUTS_FULL_IDS, so the ids in args go into with_ids and all_fields=1 is added.
     */
    public static void getWorkouts(RequestCallback requestCallback, Object... args) {
        execute(RequestHelper.WORKOUTS_FULL_IDS, true, requestCallback, "", args);
    }

    public static void getExercises(RequestCallback requestCallback, Object... args) {
        execute(RequestHelper.EXERCISES, true, requestCallback, "", args);
    }

}
