package com.jallafen.android.common.database;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.jallafen.android.common.TestApp;
import com.jallafen.android.common.objects.MuscleGroupObject;
import com.jallafen.android.common.objects.exercise.ExerciseObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import apistub.ApiServer;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ExerciseManagerTest {
    @Before
    public void setUp() {
        TestApp.reset();
    }

    /** What fetchObject hands its receiver: the exercise's name, or "none". */
    private static String fetch(long id) {
        // The answer is held in an AtomicReference so the lambda can set it; null there means no
        // answer yet, which is why an answer of null is stored as "none".
        final AtomicReference<String> name = new AtomicReference<String>();
        ExerciseManager.getSharedInstance().fetchObject(e -> name.set(e == null ? "none" : e.getName()), id);
        TestApp.idleUntil(() -> name.get() != null);
        return name.get();
    }

    /** Missing exercises come from the server and are stored; a muscle group's are sorted by name. */
    @Test
    public void missingExercisesAreFetchedStoredAndListedByMuscleGroup() {
        // Each fetch receives the exercise's name once it has been fetched; the id 999 gives
        // "none".
        assertEquals("Pull-Up", fetch(5));
        assertEquals("Deadlift", fetch(4));
        // an id the server does not know: null, nothing stored
        assertEquals("none", fetch(999));
        // Only ids 5 and 4 were stored; the unknown 999 added nothing.
        assertEquals(2, ExerciseManager.getSharedInstance().getAll().size());
        // stored now: served from the database even with the server's copy gone
        ApiServer.data().getJSONArray("exercises").clear();
        assertEquals("Pull-Up", fetch(5));

        final AtomicReference<List<ExerciseObject>> back = new AtomicReference<List<ExerciseObject>>();
        ExerciseManager.getSharedInstance().fetchAllWithMuscleGroupSort(
                new MuscleGroupObject(JSON.parseObject("{\"id\":3,\"name\":\"Back\"}")), back::set);
        TestApp.idleUntil(() -> back.get() != null);
        assertEquals(2, back.get().size());
        assertEquals("Deadlift", back.get().get(0).getName());
        assertEquals("Pull-Up", back.get().get(1).getName());
    }

    @Test
    public void missingExerciseIdsKeepTheirOrderAndRepeats() {
        JSONArray stored = new JSONArray();
        // Stores the server's rows at indices 1 and 4, the exercises with ids 2 and 5, as the
        // later assertion on [5, 2] shows.
        stored.add(ApiServer.data().getJSONArray("exercises").get(1));
        stored.add(ApiServer.data().getJSONArray("exercises").get(4));
        ExerciseManager manager = ExerciseManager.getSharedInstance();
        manager.addAllInBackground(stored);
        TestApp.idleUntil(() -> manager.getAll().size() == 2);
        // Stored ids 2 and 5 are dropped from [1, 2, 3, 5, 1, 7, 2]; the rest keep their order and
        // repeats, giving [1, 3, 1, 7]. An input that is fully stored, or null, gives an empty
        // list.
        assertEquals(Arrays.asList(1, 3, 1, 7), manager.missingExerciseIds(Arrays.asList(1, 2, 3, 5, 1, 7, 2)));
        assertEquals(Arrays.asList(), manager.missingExerciseIds(Arrays.asList(5, 2)));
        assertEquals(Arrays.asList(), manager.missingExerciseIds(null));
    }
}
