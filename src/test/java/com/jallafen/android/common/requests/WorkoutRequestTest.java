package com.jallafen.android.common.requests;

import com.activeandroid.manager.SingleDBManager;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.TestApp;
import com.jallafen.android.common.database.PlanWorkoutManager;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.models.Plan;
import com.jallafen.android.common.models.UserWorkout;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseForm.WorkoutExerciseFormCompletionStatus;
import com.jallafen.android.common.objects.forms.UserWorkoutFormObject;
import com.jallafen.android.common.objects.plans.PlanObject;
import com.jallafen.android.common.objects.userworkouts.UserWorkoutObject;
import com.jallafen.android.common.services.Api;

import org.joda.time.LocalDate;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static com.jallafen.android.common.TestApp.serverWorkout;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class WorkoutRequestTest {
    @Before
    public void setUp() {
        // Each test starts from a reset app signed in as alex; the assertion requires signIn to
        // return null.
        TestApp.reset();
        assertNull(TestApp.signIn("alex@example.com", "password1"));
    }

    /** Day A of alex's plan logged as a new workout, and a logged workout edited. */
    @Test
    public void loggedWorkoutsAreSentAndStoredByTheServer() {
        // the plan as the plan screen stores it, so the form finds alex's user plan
        JSONObject planJson = (JSONObject) TestApp.apiGet("/workout-plans/1");
        SingleDBManager.getSharedInstance().addInBackground(new PlanObject(planJson));
        // The plan is stored on a background thread, so the form is built only once plan workout
        // 11 can be read back; building it earlier could miss the user plan it links to.
        TestApp.idleUntil(() -> PlanWorkoutManager.getSharedInstance().getObjectById(11L) != null);
        List<Exercise> exercises = Api.jsonArrayToList((JSONArray) TestApp.apiGet("/exercises"), Exercise.class);

        // The form takes the plan's first workout and the given day; the server later holds that
        // day as 1704240000 epoch seconds, the UTC midnight that starts it.
        UserWorkoutFormObject form = new UserWorkoutFormObject(new Plan(planJson).getWorkouts().get(0), exercises, new LocalDate(2024, 1, 3));
        // an exercise added but never done is cleansed away
        form.addExercises(exercises.subList(2, 3));
        // Only completed exercise forms survive, so the three logged exercises counted below
        // exclude the one added just before.
        form.removeExerciseFormsWithStatusOtherThan(WorkoutExerciseFormCompletionStatus.COMPLETED);
        form.calculateTotals();
        // 25 + the plank's two 60 s sets (13 each); the prescribed sets carry no weight
        assertEquals(51, form.getPoints());
        // The callback may run off the test thread; AtomicReference lets the lambda publish the
        // reply and lets the wait loop see it.
        final AtomicReference<UserWorkoutObject> created = new AtomicReference<UserWorkoutObject>();
        WorkoutRequest.createWorkout(form.getSubmissionJson(), created::set);
        TestApp.idleUntil(() -> created.get() != null);

        JSONObject workout = serverWorkout(Long.parseLong(created.get().getId()));
        assertEquals(3, workout.getLongValue("user_id"));
        assertEquals(501, workout.getLongValue("user_plan_id"));
        assertEquals(11, workout.getLongValue("plan_workout_id"));
        assertEquals(1704240000L, workout.getLongValue("workout_date"));
        assertEquals(51, workout.getLongValue("total_points"));
        JSONArray logged = workout.getJSONArray("blocks").getJSONObject(0).getJSONArray("workout_exercises");
        assertEquals(3, logged.size());
        assertEquals(2, logged.getJSONObject(0).getLongValue("exercise_id"));
        assertEquals(3, logged.getJSONObject(0).getJSONArray("workout_exercise_sets").size());

        // the logged workout 1001, reopened with a note and sent back
        form = new UserWorkoutFormObject(new UserWorkout((JSONObject) TestApp.apiGet("/workouts/1001")), exercises);
        form.setNotes("Heavier next time");
        form.calculateTotals();
        final AtomicReference<UserWorkoutObject> updated = new AtomicReference<UserWorkoutObject>();
        WorkoutRequest.updateWorkout("1001", form.getSubmissionJson(), updated::set);
        TestApp.idleUntil(() -> updated.get() != null);
        assertEquals("1001", updated.get().getId());
        assertEquals("Heavier next time", serverWorkout(1001).getString("notes"));
        // Points are recalculated before sending, and the server must store exactly the form's
        // figure; the first exercise keeps its 3 sets after the round trip.
        assertEquals(form.getPoints(), serverWorkout(1001).getLongValue("total_points"));
        assertEquals(3, serverWorkout(1001).getJSONArray("blocks").getJSONObject(0).getJSONArray("workout_exercises")
                .getJSONObject(0).getJSONArray("workout_exercise_sets").size());
    }
}
