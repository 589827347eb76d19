/*
 * Estimates calories for an exercise form by turning each set into seconds and charging a flat
 * rate per minute.
 */
package com.jallafen.android.common.formstrategies;

import com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseForm;
import com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseSetForm;

public class CalorieStrategy {

    private final static int TIME_PER_SET_WEIGHT = 60; // 60 seconds
    private final static int TIME_PER_SET_REPS_ONLY = 30; // 30 seconds

    /**
     * Uses 8 calories a minute and rounds to the nearest whole number, so 3 minutes give 24.
     */
    public static int getCaloriesForExerciseForm(UserWorkoutBlockExerciseForm form) {
        double calsPerMinute = 8.0;
        double totalTimeInMinutes = getTotalTimeToCompletionForExerciseForm(form);
        int calories = (int)Math.round(totalTimeInMinutes * calsPerMinute);
        return calories;
    }

    public static double getTotalTimeToCompletionForExerciseForm(UserWorkoutBlockExerciseForm form) {
        double seconds = 0;
        Integer avgRepDuration = form.getExerciseAverageRepTime();
        // Each set is timed by its first non-zero measure, in the order time, distance, weight,
        // reps. A set with none of these adds nothing.
        for(UserWorkoutBlockExerciseSetForm setForm : form.getSetForms()) {
            if(setForm.getTime() > 0) {
                seconds += setForm.getTime();
            } else if(setForm.getDistance() > 0) {
                // assumes a pace of one mile (5280 feet) per 600 seconds
                double distanceInFeet = setForm.getDistance();
                // feet per second
                double speed = 5280.0 / 600.0;
                // time in seconds it took to walk/run distance.
                seconds += distanceInFeet / speed;
            } else if(setForm.getWeight() > 0) {
                // extra time included due to rest time between sets
                seconds += (setForm.getRepNumber() * avgRepDuration) + TIME_PER_SET_WEIGHT;
            } else if(setForm.getRepNumber() > 0) {
                // Rep sets cost reps times the exercise's average rep time plus a fixed pause: 30
                // seconds here, 60 for weighted sets. For example, 10 weighted reps at 3 seconds
                // take 90 seconds.
                seconds += (setForm.getRepNumber() * avgRepDuration) + TIME_PER_SET_REPS_ONLY;
            }
        }
        return seconds / 60.0;
    }
}
