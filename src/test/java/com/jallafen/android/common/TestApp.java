package com.jallafen.android.common;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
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

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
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
        for (Class<?> type : SINGLETONS) {
            forget(type);
        }
    }

    /** Drops the class's singleton (and busy flags), so it starts again as in a restarted app. */
    public static void forget(Class<?> type) {
        try {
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
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** Signs in through User.login as the app does; returns the rejection's message, or null. */
    public static String signIn(String email, String password) {
        Object result = await(User.login(map("email", email, "password", password)));
        return result instanceof Throwable ? ((Throwable) result).getMessage() : null;
    }

    /** The promise's result, or its rejection. */
    @SuppressWarnings("unchecked")
    public static Object await(Promise promise) {
        final AtomicReference<Object> outcome = new AtomicReference<Object>();
        promise.done((DoneCallback) outcome::set).fail((FailCallback) outcome::set);
        idleUntil(() -> outcome.get() != null);
        return outcome.get();
    }

    /** A map of the given keys and values. */
    public static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** The options menu as the action bar builds it (content screens' items included). */
    public static Menu menu(Activity activity) {
        Menu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        return menu;
    }

    /** Clicks an item of the options menu. */
    public static void clickMenuItem(Activity activity, int id) {
        ((RoboMenuItem) menu(activity).findItem(id)).click();
        AppHost.settle(2);
    }

    /** The screen in MainActivity's content area. */
    public static Fragment content(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.ContentView);
    }

    /** A list's row as its adapter draws it. */
    public static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** An adapter's items as text. */
    public static List<String> items(Adapter adapter) {
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add(String.valueOf(adapter.getItem(i)));
        }
        return items;
    }

    public static String text(View textView) {
        return ((TextView) textView).getText().toString();
    }

    /** The API stand-in's workout of that id, or null. */
    public static JSONObject serverWorkout(long id) {
        for (Object workout : ApiServer.data().getJSONArray("workouts")) {
            if (((JSONObject) workout).getLongValue("id") == id) {
                return (JSONObject) workout;
            }
        }
        return null;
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
