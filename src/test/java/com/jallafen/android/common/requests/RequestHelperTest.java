/*
 * Robolectric tests of RequestHelper endpoints. They cover the URLs AppRequest produces for them,
 * the parameters getParams builds, and the NetworkRequest that build fills into a DataRequest. URL
 * strings are prefixed with the HTTP method and a colon, except the search URL, which has no
 * prefix. Some results depend on shared state (the signed-in user, stored preferences and
 * Application.useModifiedSince), so the tests sign in or set those values part way through and
 * restore the flag afterwards.
 */
package com.jallafen.android.common.requests;

import com.alibaba.fastjson.JSON;
import com.jallafen.android.common.R;
import com.jallafen.android.common.TestApp;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.utils.FileUtils;
import com.jallafen.android.common.utils.StaticPrefs;
import com.fuzz.android.network.DataRequest;
import com.fuzz.android.network.NetworkRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.jallafen.android.common.requests.AppRequest.getFullHelperUrl;
import static com.jallafen.android.common.requests.AppRequest.getHelperUrl;
import static com.jallafen.android.common.TestApp.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RequestHelperTest {
    private static final String API = "http://127.0.0.1:18080/api";

    @Before
    public void setUp() {
        TestApp.reset();
    }

    @Test
    public void listEndpointsAndSuffixes() {
        // Ids after the suffix become a comma list in with_ids, URL-encoded as %2C. With no ids,
        // EXERCISES keeps an empty with_ids, while USER_INDEX drops the query.
        assertEquals("GET:" + API + "/exercises?with_ids=3%2C7%2C9", getFullHelperUrl(RequestHelper.EXERCISES, "", 3, 7, 9));
        assertEquals("GET:" + API + "/exercises?with_ids=", getFullHelperUrl(RequestHelper.EXERCISES, ""));
        assertEquals("GET:" + API + "/users?with_ids=2%2C3", getFullHelperUrl(RequestHelper.USER_INDEX, "", 2L, 3L));
        assertEquals("GET:" + API + "/users", getFullHelperUrl(RequestHelper.USER_INDEX, ""));
        assertEquals("GET:" + API + "/workout-plans", getFullHelperUrl(RequestHelper.PLANS, ""));
        // A non-empty suffix is appended as a path segment.
        assertEquals("GET:" + API + "/workout-plans/starter-strength", getFullHelperUrl(RequestHelper.PLANS, "starter-strength"));
        // A map argument becomes query parameters.
        assertEquals("GET:" + API + "/groups?public=true", getFullHelperUrl(RequestHelper.GROUPS, "", map("public", "true")));
        assertEquals("DELETE:" + API + "/conversations/7", getHelperUrl(RequestHelper.CONVERSATION_DELETE, "7"));
        assertEquals("POST:" + API + "/users/update_settings", getHelperUrl(RequestHelper.USER_UPDATE_SETTINGS, ""));
        assertEquals(API + "/sm/search", getHelperUrl(RequestHelper.SEARCH_USERS, ""));
        assertEquals(map("types[]", "user", "limit", "50", "term", "ta"), RequestHelper.SEARCH_USERS.getParams("ta"));
        assertEquals(map("with_ids", "1001,1002", "all_fields", "1"), RequestHelper.WORKOUTS_FULL_IDS.getParams(1001, 1002));
        assertEquals(map("all_fields", "1"), RequestHelper.WORKOUTS_FULL_TIMEFRAME.getParams());
        // With one timestamp, end repeats it. A second argument sets end separately.
        assertEquals(map("timestamp", "903", "end", "903"), RequestHelper.NOTIFICATIONS_READ.getParams(903L));
        assertEquals(map("timestamp", "903", "end", "1500007200"), RequestHelper.NOTIFICATIONS_READ.getParams(903L, 1500007200L));
        assertEquals(map("device_token", "t0k", "platform", "android"), RequestHelper.REGISTER_PUSH.getParams("t0k"));

        // Without a suffix the user endpoints name the signed-in user.
        TestApp.signIn("alex@example.com", "password1");
        // The signed-in user's id, 3, fills an empty suffix, and a given suffix overrides it.
        assertEquals("GET:" + API + "/users/3", getHelperUrl(RequestHelper.USER_DATA_GET, ""));
        assertEquals("GET:" + API + "/users/2", getHelperUrl(RequestHelper.USER_DATA_GET, "2"));
        assertEquals("PUT:" + API + "/users/3", getHelperUrl(RequestHelper.USER_DATA_PUT, ""));
    }

    @Test
    public void syncSendsModifiedSinceAndInitialOnce() {
        String pref = Application.getResourceString(R.string.pref_last_modified);
        NetworkRequest signedOut = build(RequestHelper.SYNC);
        // Signed out, both the if-modified-since parameter and header come from
        // FileUtils.readDBModified, and initial is absent.
        String seeded = String.valueOf(FileUtils.readDBModified());
        assertEquals(seeded, signedOut.getParams().get("if-modified-since"));
        assertEquals(seeded, signedOut.getHeaders().get("If-Modified-Since"));
        assertFalse(signedOut.getParams().containsKey("initial"));

        TestApp.signIn("alex@example.com", "password1");
        // Once signed in, the stored last-modified preference is sent in both places instead.
        StaticPrefs.putLong(pref, 1500000000000L);
        NetworkRequest first = build(RequestHelper.SYNC);
        assertEquals("1500000000000", first.getParams().get("if-modified-since"));
        assertEquals("1500000000000", first.getHeaders().get("If-Modified-Since"));
        // initial=1 goes with the first signed-in sync only. The next build has none until
        // pref_first_sync is set true again.
        assertEquals("1", first.getParams().get("initial"));
        assertFalse(build(RequestHelper.SYNC).getParams().containsKey("initial"));
        StaticPrefs.putBoolean(Application.getResourceString(R.string.pref_first_sync), true);
        assertTrue(getFullHelperUrl(RequestHelper.SYNC, "").contains("initial=1"));

        // With useModifiedSince off, 0 is sent in both places. The finally block restores the
        // static flag so later tests see it on.
        Application.useModifiedSince = false;
        try {
            NetworkRequest unconditional = build(RequestHelper.SYNC);
            assertEquals("0", unconditional.getParams().get("if-modified-since"));
            assertEquals("0", unconditional.getHeaders().get("If-Modified-Since"));
        } finally {
            Application.useModifiedSince = true;
        }
    }

    @Test
    public void userDataPutSendsSortedUserParts() {
        Object body = JSON.parseObject("{user:{nickname:'al',age:30,first_name:'Al'}}");
        NetworkRequest form = build(RequestHelper.USER_DATA_PUT, body);
        // The nested user object is flattened into user[key] form fields, sorted by key, and sent
        // url-encoded.
        assertEquals("{user[age]=30, user[first_name]=Al, user[nickname]=al}", form.getParams().toString());
        assertTrue(form.getContentType().startsWith("application/x-www-form-urlencoded"));

        // The image goes with one request only, as a file part beside the user parts.
        NetworkRequest upload = build(RequestHelper.USER_DATA_PUT.withImage("user[profile_image]", "/tmp/me.jpg"), body);
        assertEquals("/tmp/me.jpg", upload.getFileParts().get("user[profile_image]"));
        assertEquals("al", upload.getParts().get("user[nickname]"));
        assertNull(build(RequestHelper.USER_DATA_PUT, body).getFileParts().get("user[profile_image]"));
    }

    private static NetworkRequest build(RequestHelper helper, Object... args) {
        // A DataRequest is created with null, build fills in its NetworkRequest, and that request
        // is returned for inspection.
        DataRequest request = new DataRequest(null);
        helper.build(request, args);
        return request.getRequest();
    }
}
