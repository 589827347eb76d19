package com.jallafen.android.common.models;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.TestApp;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.services.Messenger;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import apistub.ApiServer;

import static com.jallafen.android.common.TestApp.await;
import static com.jallafen.android.common.TestApp.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UserSignInTest {
    /**
     * Names of the messages received by the listener, filled from Messenger callbacks and polled
     * with idleUntil.
     */
    private final List<String> events = new ArrayList<String>();

    @Before
    public void setUp() {
        TestApp.reset();
        // Each call appends the event name, so events.size() counts the user-info updates this
        // listener has seen.
        Messenger.getInstance().register("services::user::info::updated", (name, data) -> events.add(name));
    }

    @Test
    public void signInStoresTheUserAndToken() {
        assertNull(TestApp.signIn("alex@example.com", "password1"));
        assertTrue(UserInfoCache.isLoggedIn());
        assertEquals("alex@example.com", User.currentUser().getEmail());
        // The test waits instead of asserting at once, so the update event may arrive after signIn
        // has returned.
        TestApp.idleUntil(() -> events.size() == 1);
    }

    @Test
    public void wrongPasswordIsRejectedWithTheServersMessage() {
        assertEquals("Invalid email or password.", TestApp.signIn("alex@example.com", "nope"));
        assertFalse(UserInfoCache.isLoggedIn());
        // signed in, a wrong password leaves the signed-in user as they were
        assertNull(TestApp.signIn("alex@example.com", "password1"));
        assertEquals("Invalid email or password.", TestApp.signIn("alex@example.com", "nope"));
        assertTrue(UserInfoCache.isLoggedIn());
        assertEquals("alex@example.com", UserInfoCache.getSharedInstance().getData().getEmail());
    }

    /** Failed replies that lack the fields read are still failures: recover without "success", a delete with no body. */
    @Test
    public void failedRepliesWithoutTheirFieldsFail() throws IOException {
        HttpServer server = replying(500, "{\"status\":500}");
        try {
            assertEquals("Unknown error", ((Throwable) await(User.recover(map("email", "alex@example.com")))).getMessage());
        } finally {
            server.stop(0);
        }
        // With an empty body, replying passes -1 as the length, so the 503 reply carries no body
        // at all.
        server = replying(503, "");
        try {
            final AtomicReference<String> error = new AtomicReference<String>();
            // deleteConversation reports through onResolved. Its message goes through
            // String.valueOf, so a null message becomes the text "null" and still ends the wait
            // below.
            Conversation.deleteConversation(7L, new Api.ApiCallback<Conversation, String>() {
                public void onCached(Conversation result) {
                }

                public void onBegan() {
                }

                public void onResolved(String message, Conversation result) {
                    error.set(String.valueOf(message));
                }
            });
            TestApp.idleUntil(() -> error.get() != null);
            assertEquals("Unknown error", error.get());
        } finally {
            server.stop(0);
        }
    }

    /** In place of the API stand-in, a server giving every request the same reply. */
    private static HttpServer replying(int status, String body) throws IOException {
        ApiServer.stop();
        // This binds the same host and port the app's API calls use, which is why ApiServer.stop
        // must run first. A backlog of 0 lets the JDK pick its default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // sendResponseHeaders takes -1 for no body and the byte count otherwise. A length of 0
            // would mean a chunked reply, so an empty body is sent as -1.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            // Closing the exchange ends the reply, so the client stops waiting for more data.
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test
    public void signInWithoutServerIsRejected() {
        // With the server stopped the connection fails, and signIn returns the connection-failure
        // message without signing anyone in.
        ApiServer.stop();
        assertEquals("Failed to connect to server", TestApp.signIn("alex@example.com", "password1"));
        assertFalse(UserInfoCache.isLoggedIn());
    }

    @Test
    public void registerSignsTheNewUserIn() {
        // TestApp.map takes alternating keys and values to form the request parameters.
        Object result = await(User.register(map("email", "kim@example.com", "password", "secret9", "nickname", "kimfit")));
        assertEquals("kimfit", ((User) ((Api.ApiResponse) result).getResult()).getNickname());
        assertTrue(UserInfoCache.isLoggedIn());
        assertEquals("kim@example.com", User.currentUser().getEmail());
        // A new user has only the default trainer, so hasAssignedTrainer is false (see UserTest).
        assertFalse(User.currentUser().hasAssignedTrainer());
        JSONArray users = ApiServer.data().getJSONArray("users");
        // The server appends the new user, so the last entry of its users array is the one just
        // registered.
        assertEquals("kim@example.com", users.getJSONObject(users.size() - 1).getString("email"));
        TestApp.idleUntil(() -> events.size() == 1);

        // Registering an email that is already in the data yields a Throwable carrying the
        // server's message.
        Object taken = await(User.register(map("email", "alex@example.com", "password", "x")));
        assertEquals("Email has already been taken.", ((Throwable) taken).getMessage());
    }

    @Test
    public void recoverPassesTheServersAnswerOn() {
        Object ok = await(User.recover(map("email", "alex@example.com")));
        assertTrue(((JSONObject) ((Api.ApiResponse) ok).getResult()).getString("message").contains("reset your password"));
        Object missing = await(User.recover(map("email", "nobody@example.com")));
        assertEquals("Email not found.", ((Throwable) missing).getMessage());
    }

    @Test
    public void showReadsTheUser() {
        // User 2 is fetched with PriorityFresh and a null second argument, and the User is read
        // from the ApiResponse result.
        User tara = (User) ((Api.ApiResponse) await(User.show(2L, null, Api.HTTPCachePolicy.PriorityFresh))).getResult();
        assertEquals("Tara Trainer", tara.getDisplayName());
        assertTrue(tara.getIsTrainer());
    }
}
