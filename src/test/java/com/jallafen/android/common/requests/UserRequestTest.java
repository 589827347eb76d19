/*
 * Robolectric tests of UserRequest calls against ApiServer. They cover loading user data, settings
 * and notifications, changing settings, marking notifications read, saving profiles with and
 * without an image, and user search and lookup. Callbacks append to the shared got list. Each test
 * waits with TestApp.idleUntil until got, the server data or the ActiveAndroid tables reach the
 * expected state before asserting. me() returns the server's entry for the user who signs in, so
 * tests check server-side effects directly.
 */
package com.jallafen.android.common.requests;

import com.activeandroid.query.Select;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.TestApp;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.caches.UserSettingsCache;
import com.jallafen.android.common.objects.search.UserObject;
import com.jallafen.android.common.objects.user.NotificationObject;
import com.jallafen.android.common.objects.user.UserInfoObject;
import com.jallafen.android.common.responses.RequestReceiver;
import com.fuzz.android.fastparser.FastJSON;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import apistub.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UserRequestTest {
    /**
     * Everything the callbacks deliver, in arrival order. Tests poll its size to know when their
     * calls have finished.
     */
    private final List<Object> got = new ArrayList<Object>();

    @Before
    public void setUp() {
        TestApp.reset();
    }

    @Test
    public void userDataNotificationsSettingsAndPush() {
        TestApp.signIn("alex@example.com", "password1");
        // Sign-in registered this device for push.
        TestApp.idleUntil(() -> ApiServer.data().getJSONArray("devices").size() == 1);
        JSONObject device = ApiServer.data().getJSONArray("devices").getJSONObject(0);
        assertEquals(3, device.getIntValue("user_id"));
        assertEquals("android", device.getString("platform"));

        // Changing the server's copy first shows that getUserData refreshes the cached user info
        // from the server.
        me().put("nickname", "alexstrong");
        // The null second argument gets no callback, so three callbacks are expected.
        UserRequest.getUserData(() -> got.add("info"), null, () -> got.add("notifications"), () -> got.add("settings"));
        // The wait also requires cached settings and two stored notifications, since these may
        // land after the callbacks have run.
        TestApp.idleUntil(() -> got.size() == 3 && UserSettingsCache.getSharedInstance().getData() != null
                && new Select().from(NotificationObject.class).executeCount() == 2);
        assertEquals("alexstrong", UserInfoCache.getSharedInstance().getData().getNickname());
        JSONObject settings = FastJSON.toJSON(UserSettingsCache.getSharedInstance().getData());
        assertEquals(1, settings.getIntValue("email_notifications"));
        assertEquals(0, settings.getIntValue("push_notifications"));

        HashMap<String, Integer> changed = new HashMap<String, Integer>();
        changed.put("push_notifications", 1);
        changed.put("", 5);
        UserRequest.updateUserSettings(receiver(), changed);
        TestApp.idleUntil(() -> got.size() == 4);
        // Only push_notifications is expected to change on the server.
        assertEquals(1, me().getJSONObject("settings").getIntValue("push_notifications"));
        assertEquals(5, me().getJSONObject("settings").size());
    }

    @Test
    public void notificationsAreMergedAndMarkedRead() {
        TestApp.signIn("alex@example.com", "password1");
        // notifications() fetches through getUserNotifications and returns the ids in the order
        // delivered.
        assertEquals("[901, 902]", notifications());
        TestApp.idleUntil(() -> new Select().from(NotificationObject.class).executeCount() == 2);
        // 903 is added to the server data only, and the next fetch lists it after the two stored
        // notifications.
        ApiServer.data().getJSONArray("notifications").add(JSON.parseObject(
                "{id:903,user_id:3,message:'New plan.',url:'',read:false,created_at:1500007200}"));
        // Stored ones first, new ones after.
        assertEquals("[901, 902, 903]", notifications());

        // All read on the server: an empty reply marks the stored ones read, newest first.
        UserRequest.readNotifications(903, 1500007200);
        TestApp.idleUntil(() -> ApiServer.data().getJSONArray("notifications").getJSONObject(0).getBooleanValue("read"));
        assertEquals("[903, 901, 902]", notifications());
        // All three stored rows are marked read once the write completes.
        TestApp.idleUntil(() -> new Select().from(NotificationObject.class).where("read=?", true).executeCount() == 3);
    }

    @Test
    public void saveUserDataWithImageAndRefusal() throws IOException {
        TestApp.signIn("alex@example.com", "password1");
        UserInfoObject info = UserInfoCache.getSharedInstance().getData();
        // fillJSON changes only the given field on the cached info before it is saved.
        info.fillJSON(JSON.parseObject("{first_name:'Alexander'}"));
        File image = new File(Application.getInstance().getCacheDir(), "me.jpg");
        FileOutputStream out = new FileOutputStream(image);
        out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, (byte) 0xFF, (byte) 0xD9});
        out.close();
        // Saving with an image path uploads the file. The server's reply, with success true,
        // reaches onObjectReceived.
        UserRequest.saveUserDataWithProfileData(info, image.getPath(), receiver());
        TestApp.idleUntil(() -> got.size() == 1);
        assertTrue(((JSONObject) got.get(0)).getBooleanValue("success"));
        assertEquals("Alexander", me().getString("first_name"));
        // The server stores the image under a path built from user id 3.
        assertTrue(me().getString("profile_image").contains("/images/users/3.jpg"));

        info.fillJSON(JSON.parseObject("{last_name:'Stone'}"));
        UserRequest.saveUserData(info, receiver());
        TestApp.idleUntil(() -> got.size() == 2);
        assertEquals("Stone", me().getString("last_name"));

        // Saving a profile with id 2 while signed in as user 3 is refused, and the message reaches
        // onErrorReceived with the error prefix.
        UserRequest.saveUserData(new UserInfoObject(JSON.parseObject("{id:2,first_name:'X'}")), receiver());
        TestApp.idleUntil(() -> got.size() == 3);
        assertEquals("error: You can only change your own profile.", got.get(2));
    }

    @Test
    public void searchAndUserById() {
        // Each delivered user's nickname is added to got, so two results end the wait.
        UserRequest.getUsersContainingTerm("ta", users -> {
            for (UserObject user : users) {
                got.add(user.getNickname());
            }
        });
        TestApp.idleUntil(() -> got.size() == 2);
        assertEquals("[tara, samstarts]", got.toString());

        AtomicReference<UserInfoObject> user = new AtomicReference<UserInfoObject>();
        UserRequest.getUserWithId("2", user::set);
        TestApp.idleUntil(() -> user.get() != null);
        assertEquals("tara", user.get().getNickname());
        // Looking up another user leaves the cached user info's id null, since this test never
        // signs in.
        assertNull(UserInfoCache.getSharedInstance().getData().getId());
    }

    private String notifications() {
        AtomicReference<List<NotificationObject>> list = new AtomicReference<List<NotificationObject>>();
        UserRequest.getUserNotifications(list::set);
        TestApp.idleUntil(() -> list.get() != null);
        List<String> ids = new ArrayList<String>();
        for (NotificationObject notification : list.get()) {
            ids.add(notification.getId());
        }
        return ids.toString();
    }

    /**
     * The receiver records objects as they are and errors with an "error: " prefix, so tests can
     * tell the two apart in got.
     */
    private <T> RequestReceiver<T, String> receiver() {
        return new RequestReceiver<T, String>() {
            public void onObjectReceived(T object) {
                got.add(object);
            }

            public void onErrorReceived(String error) {
                got.add("error: " + error);
            }
        };
    }

    private static JSONObject me() {
        // Index 2 is the third user in the server data, the one these tests sign in as (id 3).
        return ApiServer.data().getJSONArray("users").getJSONObject(2);
    }
}
