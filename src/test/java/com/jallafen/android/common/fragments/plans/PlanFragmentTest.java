/*
 * Robolectric tests that open PlanFragment inside a launched MainActivity with a plan id or slug,
 * then check what the fragment shows and what it stores through ActiveAndroid. Each test starts
 * from TestApp.reset and a fresh activity from AppHost.launch. open puts its argument under the
 * "planIdOrSlug" key, swaps the fragment into the content view, and settles pending work before
 * any assertion. Plan data comes from ApiServer, and a test may reorder that data before opening
 * the plan.
 */
package com.jallafen.android.common.fragments.plans;

import android.os.Bundle;
import android.widget.ListView;

import com.activeandroid.query.Select;
import com.alibaba.fastjson.JSONArray;
import com.jallafen.android.common.R;
import com.jallafen.android.common.TestApp;
import com.jallafen.android.common.activities.MainActivity;
import com.jallafen.android.common.objects.plans.PlanObject;
import com.jallafen.android.common.objects.plans.PlanWorkoutObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import apistub.ApiServer;
import host.AppHost;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PlanFragmentTest {

    private MainActivity activity;

    /**
     * Runs before each test, so every test starts from a reset app and its own MainActivity rather
     * than one left over from an earlier test.
     */
    @Before
    public void setUp() {
        TestApp.reset();
        activity = AppHost.launch(null).get();
    }

    private void open(String planIdOrSlug) {
        Bundle args = new Bundle();
        args.putString("planIdOrSlug", planIdOrSlug);
        // AppHost.settle runs after the swap so that views and stored rows are read only after the
        // fragment has finished loading.
        activity.getDrawerLayoutModule().replaceFragment(PlanFragment.class, args, true, R.id.ContentView, "plan");
        AppHost.settle();
    }

    @Test
    public void showsAndStoresThePlanAndAWorkoutsExercises() {
        // The server sends workouts and exercises out of order: Day B (sort 2) first, Pull-Up (sort 2)
        // before Deadlift.
        JSONArray workouts = ApiServer.data().getJSONArray("plans").getJSONObject(0).getJSONArray("workouts");
        // Moving the first workout to the end puts Day B first. The list below still reads Day A,
        // Day B, so the fragment orders workouts by sort order rather than by the order the server
        // sends them in.
        workouts.add(workouts.remove(0));
        JSONArray dayB = workouts.getJSONObject(0).getJSONArray("exercises");
        dayB.add(dayB.remove(0));
        open("starter-strength");
        // opened again by its id: what the first open stored is replaced, not stored twice
        activity.onBackPressed();
        // The slug and the id 1 name the same plan, which is why exactly one PlanObject row is
        // expected.
        open("1");

        assertEquals("Three full-body days a week around the big lifts.", TestApp.text(activity.findViewById(R.id.descriptionTextView)));
        ListView workoutsList = activity.findViewById(R.id.workoutsListView);
        assertEquals("[Day A, Day B]", TestApp.items(workoutsList.getAdapter()).toString());

        assertEquals(1, new Select().from(PlanObject.class).executeCount());
        PlanObject stored = new Select().from(PlanObject.class).executeSingle();
        assertEquals("Starter Strength", stored.getName());
        assertEquals("[Build strength, Learn the main lifts]", stored.objectives().toString());
        List<String> names = new ArrayList<>();
        for (PlanWorkoutObject workout : stored.workouts()) {
            names.add(workout.getName() + " " + workout.exercises().size());
        }
        assertEquals("[Day A 3, Day B 2]", names.toString());

        // Position 1 is Day B. Its exercises show as Exercise #4 then #5, although the server sent
        // them swapped.
        workoutsList.performItemClick(null, 1, 1);
        AppHost.settle();
        assertEquals("[Exercise #4: 3 x 5, Exercise #5: 3-4 x 6-10]",
                TestApp.items(((ListView) activity.findViewById(R.id.exercisesListView)).getAdapter()).toString());
    }

    @Test
    public void anUnknownPlanIsReported() {
        open("no-such-plan");
        // An unknown slug shows the generic network error toast and stores no plan.
        assertEquals(activity.getString(R.string.generic_network_error), ShadowToast.getTextOfLatestToast());
        assertEquals(0, new Select().from(PlanObject.class).executeCount());
    }
}
