/*
 * Robolectric tests of UserWorkoutFormObject built from a UserWorkout and its Exercise list,
 * covering totals, dropping exercises by completion status, the submission JSON and clone. Each
 * test builds a fresh form with form(), because the removal and totals calls change the form in
 * place. The fixture has a plain block with bench press (exercise 1: one set of 10 x 100 and one
 * set with zero reps) and push-ups (exercise 3: one set of 45). It also has a superset block
 * holding one zero-rep push-up set.
 */
package com.jallafen.android.common.objects.forms;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.TestApp;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.models.UserWorkout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UserWorkoutFormObjectTest {
    @Before
    public void setUp() {
        TestApp.reset();
    }

    /** Bench press: 10 x 100 lb and an empty set; push-ups: 45; a superset of one push-up set not done. */
    private static UserWorkoutFormObject form() {
        // fields names the values each set records, and the Exercise list below supplies level and
        // average_rep_time for exercise ids 1 and 3.
        UserWorkout workout = new UserWorkout(JSON.parseObject("{'id':1001,'name':'Chest','total_workout_time':90,"
                + "'mood':4,'buddys':[8,9],'workout_date':1704240000,'blocks':[{'workout_exercises':["
                + "{'exercise_id':1,'fields':['reps','weight'],'workout_exercise_sets':[{'reps':10,'weight':100},{'reps':0}]},"
                + "{'exercise_id':3,'fields':['reps'],'workout_exercise_sets':[{'reps':45}]}]},"
                + "{'block_type':'superset','workout_exercises':[{'exercise_id':3,'fields':['reps'],'workout_exercise_sets':[{'reps':0}]}]}]}"));
        return new UserWorkoutFormObject(workout, Arrays.asList(
                new Exercise(JSON.parseObject("{'id':1,'level':2,'average_rep_time':3,'fields':['reps','weight']}")),
                new Exercise(JSON.parseObject("{'id':3,'level':1,'average_rep_time':2,'fields':['reps']}"))));
    }

    @Test
    public void totalsAddEachExercisesPointsCaloriesAndWeightToTheBase() {
        UserWorkoutFormObject form = form();
        // calculateTotals must run before the getters read points, calories or weight.
        form.calculateTotals();
        // 25 + bench 410 + push-ups 65 + 0
        assertEquals(500, form.getPoints());
        // bench 90 s (12) + push-ups 120 s (16)
        assertEquals(28, form.getCalories());
        // Weight is reps times weight, summed over the sets: 10 x 100 = 1000. The zero-rep set and
        // the weightless push-ups add 0.
        assertEquals(1000, form.getWeight(), 0);
        // The superset block makes getHasSpecialBlocks true.
        assertTrue(form.getHasSpecialBlocks());
    }

    @Test
    public void cleansingDropsUnfinishedExercisesAndTheBlocksLeftEmpty() {
        UserWorkoutFormObject form = form();
        // Keeping only COMPLETED drops bench, since one of its sets is empty, and the zero-rep
        // superset exercise. The superset block, now empty, goes too, leaving push-ups (exercise
        // 3) in a single block.
        form.removeExerciseFormsWithStatusOtherThan(UserWorkoutBlockExerciseForm.WorkoutExerciseFormCompletionStatus.COMPLETED);
        assertEquals(1, form.getBlocks().size());
        assertEquals(Arrays.asList(3L), form.allExerciseIds());
        assertFalse(form.isEmpty());
        // Applied to what remains, keeping only NOT_STARTED drops the completed push-ups, which
        // leaves the form empty.
        form.removeExerciseFormsWithStatusOtherThan(UserWorkoutBlockExerciseForm.WorkoutExerciseFormCompletionStatus.NOT_STARTED);
        assertTrue(form.isEmpty());

        // an exercise in progress stays without its empty set, and only its done set is sent
        UserWorkoutFormObject inProgress = form();
        // Bench is the only in-progress exercise here: one set done and one empty.
        inProgress.removeExerciseFormsWithStatusOtherThan(UserWorkoutBlockExerciseForm.WorkoutExerciseFormCompletionStatus.IN_PROGRESS);
        assertEquals(1, inProgress.getBlocks().get(0).getExercises().get(0).getSetForms().size());
        JSONArray sets = inProgress.getSubmissionJson().getJSONObject("workout").getJSONArray("blocks_attributes").getJSONObject(0)
                .getJSONArray("workout_exercises_attributes").getJSONObject(0).getJSONArray("workout_exercise_sets_attributes");
        assertEquals(1, sets.size());
        assertEquals(10, sets.getJSONObject(0).getIntValue("reps"));
    }

    @Test
    public void submissionJsonCarriesTheWorkoutItsBlocksAndSetsAndSurvivesAClone() {
        UserWorkoutFormObject form = form();
        form.calculateTotals();
        JSONObject workout = form.getSubmissionJson().getJSONObject("workout");
        // Totals were computed first, so bench carries its 410 points below, and completed is sent
        // as true.
        assertTrue(workout.getBooleanValue("completed"));
        assertEquals("Chest", workout.getString("name"));
        assertEquals(1704240000L, workout.getLongValue("workout_date"));
        assertEquals(90, workout.getLongValue("total_workout_time"));
        assertEquals(4, workout.getLongValue("mood"));
        // gym_id is absent, and buddys is sent as the JSON text of the id array.
        assertNull(workout.get("gym_id"));
        assertEquals("[8,9]", workout.getString("buddys"));
        JSONObject bench = workout.getJSONArray("blocks_attributes").getJSONObject(0)
                .getJSONArray("workout_exercises_attributes").getJSONObject(0);
        assertEquals(1, bench.getLongValue("exercise_id"));
        assertEquals(410, bench.getLongValue("total_points"));
        // Without removing any exercises, both bench sets are sent, the empty one included.
        assertEquals(2, bench.getJSONArray("workout_exercise_sets_attributes").size());
        assertEquals(100, bench.getJSONArray("workout_exercise_sets_attributes").getJSONObject(0).getDoubleValue("weight"), 0);
        assertEquals("superset", workout.getJSONArray("blocks_attributes").getJSONObject(1).getString("block_type"));

        // a deep copy: the same submission, and changing it leaves the original alone
        UserWorkoutFormObject copy = form.clone();
        String sent = JSON.toJSONString(form.getSubmissionJson());
        assertEquals(sent, JSON.toJSONString(copy.getSubmissionJson()));
        // Clearing the exercises in the copy's first block must leave the original's JSON
        // unchanged, which shows the blocks and their exercise lists are copied.
        copy.getBlocks().get(0).getExercises().clear();
        assertEquals(sent, JSON.toJSONString(form.getSubmissionJson()));
    }
}
