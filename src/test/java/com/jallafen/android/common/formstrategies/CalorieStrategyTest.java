/*
 * Checks CalorieStrategy on one exercise form with a 3 s average rep time: four set forms are
 * added after the form's own empty first set, the total time is expected as 340 s in minutes, and
 * the calories at eight per minute.
 */
package com.jallafen.android.common.formstrategies;

import com.alibaba.fastjson.JSON;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseForm;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseSetForm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CalorieStrategyTest {

    @Test
    public void caloriesCountTheFirstMeasureOfEachSetAtEightPerMinute() {
        UserWorkoutBlockExerciseForm form = new UserWorkoutBlockExerciseForm(
                new Exercise(JSON.parseObject("{\"id\":1,\"average_rep_time\":3,\"fields\":[\"reps\"]}")));
        // The new sets reuse the field list of the set form the constructor made; the arguments
        // after it are reps, weight, time and distance.
        List<String> fields = form.getSetForms().get(0).getFields();
        List<UserWorkoutBlockExerciseSetForm> sets = form.getSetForms();
        sets.add(new UserWorkoutBlockExerciseSetForm(fields, 10, 50, 90, 880)); // time first: 90 s
        sets.add(new UserWorkoutBlockExerciseSetForm(fields, 10, 50, 0, 880));  // distance: 100 s
        sets.add(new UserWorkoutBlockExerciseSetForm(fields, 10, 50, 0, 0));    // weight: 30 + 60 s
        sets.add(new UserWorkoutBlockExerciseSetForm(fields, 10, 0, 0, 0));     // reps: 30 + 30 s
        // the first, empty set adds nothing: 340 s in all
        assertEquals(340 / 60.0, CalorieStrategy.getTotalTimeToCompletionForExerciseForm(form), 1e-9);
        // 5.667 minutes at 8 per minute is about 45.3, asserted as 45.
        assertEquals(45, CalorieStrategy.getCaloriesForExerciseForm(form));
    }
}
