package com.jallafen.android.common.services;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.activeandroid.manager.SingleDBManager;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.R;
import com.jallafen.android.common.TestApp;
import com.jallafen.android.common.activities.MainActivity;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.caches.OfflineWorkoutsCache;
import com.jallafen.android.common.caches.SyncQueueCache;
import com.jallafen.android.common.database.ExerciseManager;
import com.jallafen.android.common.database.UserWorkoutManager;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.models.UserWorkout;
import com.jallafen.android.common.objects.forms.UserWorkoutFormObject;
import com.jallafen.android.common.objects.plans.PlanObject;
import com.jallafen.android.common.objects.plans.PlanWorkoutExerciseObject;
import com.jallafen.android.common.objects.userworkouts.UserWorkoutObject;
import com.jallafen.android.common.utils.StaticPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import apistub.ApiServer;
import host.AppHost;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {
    @Before
    public void setUp() {
        TestApp.reset();
        assertNull(TestApp.signIn("alex@example.com", "password1"));
    }

    private static void reconnect() {
        // A receiver for connectivity changes runs only when the main looper is idled, so the
        // broadcast and the idle go together.
        Application.getInstance().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(getMainLooper()).idle();
    }

    private static int storedWorkouts() {
        return UserWorkoutManager.getSharedInstance().getAll().size();
    }

    private static String lastModified() {
        // The resource string is the preference key under which the last-modified value is kept,
        // not the value itself.
        return Application.getInstance().getString(R.string.pref_last_modified);
    }

    /**
     * The first sync queues alex's workouts behind a full page already queued and stores
     * them, with the exercises of a stored plan; offline, a page fails and is put back, then
     * fetched on reconnect, where If-Modified-Since leaves unchanged workouts alone.
     */
    @Test
    public void syncStoresQueuedWorkoutsAndPlanExercisesAndRetriesAFailedPage() {
        SingleDBManager.getSharedInstance().addInBackground(new PlanObject((JSONObject) TestApp.apiGet("/workout-plans/1")));
        // Waits for the five plan exercise rows the background save writes, so the sync later
        // finds those exercise ids to fetch.
        TestApp.idleUntil(() -> new Select().from(PlanWorkoutExerciseObject.class).execute().size() == 5);
        final SyncQueueCache workouts = SyncQueueCache.getWorkoutCache();
        // Twenty-five ids, 9000 through 9024, sit in the queue before the app starts.
        for (int id = 9000; id < 9025; id++) {
            workouts.append(id);
        }

        ActivityController<MainActivity> activity = AppHost.launch(null);
        // The wait ends only when two workouts are stored, the queue is empty and exercises 1, 2,
        // 4, 5 and 6 are all present locally.
        TestApp.idleUntil(() -> storedWorkouts() == 2 && workouts.isEmpty()
                && ExerciseManager.getSharedInstance().missingExerciseIds(Arrays.asList(1, 2, 4, 5, 6)).isEmpty());
        // The default is true, so the check fails both when the flag is still set and when it was
        // never written.
        assertFalse(StaticPrefs.getBool(Application.getInstance().getString(R.string.pref_first_sync), true));

        // paused (an hour between pages) and with the server gone, the page goes back
        activity.pause();
        ApiServer.stop();
        // Stored workouts are removed so that the count of two at the end can only come from the
        // retried fetch.
        new Delete().from(UserWorkoutObject.class).execute();
        workouts.appendAll(Arrays.asList(1002, 1001));
        reconnect();
        // The page is taken on a background thread, so this polls in real time rather than looper
        // time: up to 200 times 50 ms, about ten seconds, for the queue to empty.
        for (int i = 0; i < 200 && !workouts.isEmpty(); i++) {
            LockSupport.parkNanos(50000000L);
        }
        assertTrue("page taken", workouts.isEmpty());
        // With the server stopped the fetch fails and both ids come back.
        TestApp.idleUntil(() -> workouts.size() == 2);
        // A new cache opened by name reads the stored queue, showing that the ids were persisted
        // in their original order.
        assertEquals("[1002, 1001]", String.valueOf(new SyncQueueCache("workoutCache").getData()));

        // Moving the stored value back by one gives a baseline that the next answer must exceed,
        // so a reply is detected even when the server sends the same time again.
        final long since = StaticPrefs.getLong(lastModified(), 0) - 1;
        StaticPrefs.putLong(lastModified(), since);
        ApiServer.start();
        reconnect();
        // the sync is answered (last_modified moves on) without queueing the unchanged workouts again
        TestApp.idleUntil(() -> StaticPrefs.getLong(lastModified(), 0) > since && workouts.isEmpty() && storedWorkouts() == 2);
    }

    /** A service bound but never started is destroyed cleanly when unbound. */
    @Test
    public void boundOnlyServiceIsDestroyed() {
        // The lifecycle steps run in order; the test passes when none of them throws.
        Robolectric.buildService(SyncService.class).create().bind().unbind().destroy();
    }

    /** Offline: queued workouts are sent in order on reconnect; a failed send stops there and is queued again. */
    @Test
    public void workoutsLoggedOfflineAreSentOnReconnect() {
        AppHost.launch(null);
        List<Exercise> exercises = Api.jsonArrayToList((JSONArray) TestApp.apiGet("/exercises"), Exercise.class);
        // Workout 1002 is edited under its own id, so it goes out as an update.
        UserWorkoutFormObject edited = new UserWorkoutFormObject(new UserWorkout((JSONObject) TestApp.apiGet("/workouts/1002")), exercises);
        edited.setId("1002");
        edited.setNotes("Windy");
        UserWorkoutFormObject gone = new UserWorkoutFormObject(new UserWorkout((JSONObject) TestApp.apiGet("/workouts/1001")), exercises);
        // The server knows no workout with this id, so its send fails.
        gone.setId("999999");
        // No id is set on this one, and it ends up below as a third server workout.
        UserWorkoutFormObject repeated = new UserWorkoutFormObject(new UserWorkout((JSONObject) TestApp.apiGet("/workouts/1001")), exercises);
        OfflineWorkoutsCache.getSharedInstance().append(edited);
        OfflineWorkoutsCache.getSharedInstance().append(gone);
        OfflineWorkoutsCache.getSharedInstance().append(repeated);
        // the queue as a restarted app reads it back
        TestApp.forget(OfflineWorkoutsCache.class);
        final OfflineWorkoutsCache offline = OfflineWorkoutsCache.getSharedInstance();
        // A live reference to the server's workout list, so its size shows creations as they
        // happen.
        final JSONArray onServer = ApiServer.data().getJSONArray("workouts");

        reconnect();
        // On the first reconnect the edit goes through, the send for 999999 fails and stops the
        // round, and that form is queued again behind the unsent new workout.
        TestApp.idleUntil(() -> "Windy".equals(TestApp.serverWorkout(1002).getString("notes")) && offline.size() == 2);
        // Extra looper time, so a send that should not happen would show up in the counts.
        AppHost.settle();
        assertEquals(2, offline.size());
        assertEquals("999999", offline.getData().get(1).getId());
        assertEquals(2, onServer.size());

        reconnect();
        // On the second reconnect the new workout is created as the third server entry, and 999999
        // fails again and stays as the only queued form.
        TestApp.idleUntil(() -> offline.size() == 1 && onServer.size() == 3);
        AppHost.settle();
        assertEquals(1, offline.size());
        assertEquals("999999", offline.getData().get(0).getId());
        assertEquals("Day A", onServer.getJSONObject(2).getString("name"));
        assertEquals(TestApp.serverWorkout(1001).getLongValue("total_points"), onServer.getJSONObject(2).getLongValue("total_points"));
    }
}
