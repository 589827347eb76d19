package com.jallafen.android.common.formstrategies;

import com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseSetForm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PointCalculationStrategyTest {

    private static long points(List<String> fields, int reps, double weight, double time, double distance, long level) {
        return PointCalculationStrategy.getTotalPointsForExerciseSetForm(
                new UserWorkoutBlockExerciseSetForm(fields, reps, weight, time, distance), level);
    }

    @Test
    public void eachKindOfSetScoresByItsOwnRule() {
        List<String> reps = Arrays.asList("reps");
        // reps alone: 45 x 1.0 + 10 per full 20 reps
        assertEquals(65, points(reps, 45, 0, 0, 0, 1));
        // a level past the table uses its last entry
        assertEquals(100, points(reps, 10, 0, 0, 0, 9));
        // reps beside another field do not score on their own
        assertEquals(0, points(Arrays.asList("reps", "weight"), 45, 0, 0, 0, 1));
        // weight over 50 lb: (100 x 0.3 + 2 x 3 + 5) per rep
        assertEquals(410, points(Arrays.asList("reps", "weight"), 10, 100, 0, 0, 2));
        // 50 lb or less, a single rep: weight x 0.05 only
        assertEquals(2, points(Arrays.asList("reps", "weight"), 1, 40, 0, 0, 0));
        // distance only: a mile at level 1
        assertEquals(120, points(Arrays.asList("distance"), 0, 0, 0, 5280, 1));
        // time only: 120 s x 0.0167 + 10 per minute, times 3 reps
        assertEquals(66, points(Arrays.asList("time"), 3, 0, 120.9, 0, 0));
        // time and distance: a mile in 600 s, by speed
        assertEquals(121, points(Arrays.asList("time", "distance"), 0, 0, 600, 5280, 1));
        // time and distance with no time: scored as distance only
        assertEquals(120, points(Arrays.asList("time", "distance"), 0, 0, 0, 5280, 1));
    }
}
