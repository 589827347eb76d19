package com.jallafen.android.common;

import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.caches.OfflineWorkoutsCache;
import com.jallafen.android.common.caches.SyncQueueCache;
import com.jallafen.android.common.caches.TakePhotoCache;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.caches.UserSettingsCache;
import com.jallafen.android.common.database.ExerciseManager;
import com.jallafen.android.common.database.NotificationManager;
import com.jallafen.android.common.database.PlanWorkoutManager;
import com.jallafen.android.common.database.UserWorkoutExerciseManager;
import com.jallafen.android.common.database.UserWorkoutManager;
import com.jallafen.android.common.models.User;
import com.jallafen.android.common.receivers.NetworkReceiver;
import com.jallafen.android.common.requests.AppRequest;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.services.Messenger;
import com.jallafen.android.common.services.Settings;
import com.jallafen.android.common.services.SyncService;
import com.jallafen.android.common.services.UrlDiskCache;
import com.jallafen.android.common.utils.FuzzyCookieMonster;
import com.activeandroid.manager.SingleDBManager;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import apistub.ApiServer;
import host.AppHost;

/**
 * Test support. Robolectric gives each test a new application and data folder but keeps static
 * fields, so the app's singletons are dropped before each test and the API stand-in reloads its
 * seed data.
 */
public final class TestApp {
    private static final Class<?>[] SINGLETONS = {
            UserInfoCache.class, UserSettingsCache.class, OfflineWorkoutsCache.class, TakePhotoCache.class,
            SyncQueueCache.class, Settings.class, Messenger.class, Api.class, UrlDiskCache.class,
            NetworkReceiver.class, ExerciseManager.class, PlanWorkoutManager.class, UserWorkoutManager.class,
            UserWorkoutExerciseManager.class, NotificationManager.class, SingleDBManager.class,
            AppRequest.class, FuzzyCookieMonster.class, SyncService.class};

    public static void reset() {
        ApiServer.start();
        ApiServer.reset();
        try {
            for (Class<?> type : SINGLETONS) {
                for (Field field : type.getDeclaredFields()) {
                    int mod = field.getModifiers();
                    if (Modifier.isStatic(mod) && !Modifier.isFinal(mod) && !field.getType().isPrimitive()
                            && field.getType() != String.class) {
                        field.setAccessible(true);
                        field.set(null, null);
                    } else if (Modifier.isStatic(mod) && !Modifier.isFinal(mod) && field.getType() == boolean.class) {
                        // SyncService's busy flags, left set by a sync still running when a test ended
                        field.setAccessible(true);
                        field.setBoolean(null, false);
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** Signs in through User.login as the app does; returns the rejection's message, or null. */
    public static String signIn(String email, String password) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("email", email);
        params.put("password", password);
        final AtomicReference<Object> outcome = new AtomicReference<Object>();
        User.login(params)
                .done(result -> outcome.set("ok"))
                .fail(error -> outcome.set(error));
        idleUntil(() -> outcome.get() != null);
        Object result = outcome.get();
        return "ok".equals(result) ? null : ((Throwable) result).getMessage();
    }

    /** Clicks an item of the options menu as the action bar builds it (content screens' items included). */
    public static void clickMenuItem(android.app.Activity activity, int id) {
        android.view.Menu menu = new org.robolectric.fakes.RoboMenu(activity);
        activity.onCreatePanelMenu(android.view.Window.FEATURE_OPTIONS_PANEL, menu);
        ((org.robolectric.fakes.RoboMenuItem) menu.findItem(id)).click();
        AppHost.settle(2);
    }

    /** GETs an API path (e.g. "/workouts/1001") through the app's Api, as the signed-in user; returns the JSON. */
    public static Object apiGet(String path) {
        final AtomicReference<Api.ApiResponse> reply = new AtomicReference<Api.ApiResponse>();
        Api.getInstance().get(Application.getInstance().getString(R.string.api_base_url) + path, null,
                Api.HTTPCachePolicy.PriorityFresh, (error, response) -> reply.set(response));
        idleUntil(() -> reply.get() != null);
        return reply.get().getJson();
    }

    /** Runs the main looper until the condition holds, failing after about ten seconds. */
    public static void idleUntil(BooleanSupplier condition) {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            AppHost.settle(1);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }
}
