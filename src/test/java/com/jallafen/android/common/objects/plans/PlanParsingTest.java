/*
 * Robolectric tests of parsing plan JSON into PlanWorkoutExerciseObject and PlanObject, and of the
 * static buildList helper. json parses with Feature.OrderedField, so keys keep their written
 * order. This lets the tests put the *_string and plain keys, or objectives and id, in a chosen
 * order.
 */
package com.jallafen.android.common.objects.plans;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.jallafen.android.common.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PlanParsingTest {

    private static JSONObject json(String text) {
        return JSON.parseObject(text, Feature.OrderedField);
    }

    @Test
    public void exerciseSetsRepsAndRepMaxes() {
        // The *_string keys win whichever way round the plain keys come
        PlanWorkoutExerciseObject exercise = new PlanWorkoutExerciseObject(json(
                "{\"sets\":9,\"sets_string\":\"3-5\",\"reps_string\":\"10,8-12\",\"reps\":1,"
                        + "\"rep_max_percentages\":[70,\"x\",92.5]}"));
        // getSetsMax takes the upper end of a range, so 3-5 gives 5.
        assertEquals("3-5", exercise.getSets());
        assertEquals(5, exercise.getSetsMax());
        assertEquals("10,8-12", exercise.getReps());
        // getReps(i) reads the i-th comma entry and uses a range's upper end. Entry 0 is 10, entry
        // 1 is 8-12 so it gives 12, and index 4, past both entries, still gives 12.
        assertEquals(10, exercise.getReps(0));
        assertEquals(12, exercise.getReps(1));
        assertEquals(12, exercise.getReps(4));
        assertEquals("70,x,92.5", exercise.getRep_max_percentages());
        // A non-numeric percentage becomes 0.0 in the array, while the string form keeps it as
        // written.
        assertEquals("[70.0, 0.0, 92.5]", Arrays.toString(exercise.getRepsMaxList()));

        PlanWorkoutExerciseObject empty = new PlanWorkoutExerciseObject(json(
                "{\"sets_string\":\"\",\"reps_string\":\"\",\"rep_max_percentages\":[]}"));
        // Empty strings and an empty list give zero reps, zero maximum sets and an empty array.
        assertEquals(0, empty.getReps(0));
        assertEquals(0, empty.getSetsMax());
        assertEquals(0, empty.getRepsMaxList().length);
    }

    @Test
    public void buildListRepeatsTheFirstValueOnceTheListRunsOut() {
        // The first argument is the count. Three items from A,B wrap back to A, an empty list
        // fills with 0, and a null count gives an empty list.
        assertEquals("[A, B, A]", PlanWorkoutExerciseObject.buildList("3", "A,B").toString());
        assertEquals("[0, 0]", PlanWorkoutExerciseObject.buildList("2", "").toString());
        assertEquals("[]", PlanWorkoutExerciseObject.buildList(null, "A").toString());
    }

    @Test
    public void planParsesItsWorkoutsAndObjectivesUnderItsUid() {
        TestApp.reset();
        // Objectives come before the id; a malformed workout is skipped
        PlanObject plan = new PlanObject(json("{\"objectives\":[\"Get strong\",\"Stay safe\"],\"id\":7,"
                + "\"workouts\":[{\"id\":71,\"sort_order\":3,\"exercises\":[{\"id\":711,\"plan_workout_id\":71}]},\"oops\"]}"));
        // The string entry "oops" is not an object, so it is skipped and one workout remains.
        assertEquals(1, plan.getWorkouts().size());
        PlanWorkoutObject workout = plan.getWorkouts().get(0);
        // A workout with no name is named from its sort_order, so 3 gives "Workout #3".
        assertEquals("Workout #3", workout.getName());
        assertEquals(1, workout.getExercises().size());
        // Objectives and exercises are waited for with idleUntil rather than asserted at once.
        TestApp.idleUntil(() -> plan.objectives().size() == 2 && workout.exercises().size() == 1);
        assertEquals("[Get strong, Stay safe]", plan.objectives().toString());
    }
}
