/*
 * Scores one exercise set as rounded points from its recorded fields and a difficulty level. Each
 * rule that matches the set's fields adds its score: reps as the only field, weight, distance
 * without usable time, time without distance, and distance with time. Each rule reads a per-level
 * rate from its own table.
 */
package com.jallafen.android.common.formstrategies;

import com.jallafen.android.common.objects.forms.UserWorkoutBlockExerciseSetForm;

public class PointCalculationStrategy {

    /**
     * Each table holds one rate per level, from index 0 to 4.
     */
    private static Number[] POINTS_PER_LB = new Number[] {
        0.05f, 0.1f, 0.3f, 0.6f, 1.0f
    };

    private static Number[] POINTS_PER_REP = new Number[] {
            0.5f, 1.0f, 3.0f, 6.0f, 10.0f
    };

    private static Number[] POINTS_PER_FOOT_DISTANCE_ONLY = new Number[] {
            0.01136f, 0.02272f, 0.03788f, 0.0947f, 0.18939f
    };

    private static Number[] POINTS_PER_SECOND = new Number[] {
            0.0167f, 0.05f, 0.1f, 0.167f, 0.417f
    };

    private static Number[] POINTS_PER_FOOT = new Number[] {
            0.0013f, 0.0026f, 0.0043f, 0.01076f, 0.0215f
    };

    /**
     * Sums the scores of the matching rules as a double and rounds to a long only at the end, so
     * fractions from separate rules can add up before rounding.
     */
    public static long getTotalPointsForExerciseSetForm(UserWorkoutBlockExerciseSetForm form, Long level) {
        double points = 0;

        if(form.getFields().size() == 1 && form.getFields().contains("reps"))
            points = pointsForReps(form.getRepNumber(), level) + points;

        final boolean isWeightExercise = form.getFields().contains("weight");
        if(isWeightExercise) {
            points = pointsForWeight(form.getWeight(), form.getRepNumber(), level) + points;
        }

        final boolean isDistanceOnlyExercise = form.getFields().contains("distance") &&
                (!form.getFields().contains("time") || form.getTime() < 1);

        if(isDistanceOnlyExercise) {
            points = pointsForDistance(form.getDistance(), form.getRepNumber(), level) + points;
        }

        final boolean isTimeOnlyExercise = !form.getFields().contains("distance") &&
                form.getFields().contains("time");

        if(isTimeOnlyExercise) {
            points = pointsForTime((int) form.getTime(), form.getRepNumber(), level) + points;
        }

        final boolean isDistanceTimeExercise = form.getFields().contains("distance") &&
                form.getFields().contains("time") && form.getTime() > 0;

        if(isDistanceTimeExercise) {
            points = pointsForTime((int) form.getTime(), form.getDistance(),
                    form.getRepNumber(), level) + points;
        }

        return Math.round(points);
    }

    private static double pointsForReps(Integer repCount, Long level) {
        double multiplier = getMultiplier(POINTS_PER_REP, level);
        // Adds a bonus of 10 for every full 20 reps, using integer division; 25 reps at level 1
        // give 25 + 10 = 35.
        return (repCount * multiplier) + ((repCount / 20) * 10);
    }

    private static double pointsForWeight(Double weight, Integer repCount, Long level) {
        double multiplier = getMultiplier(POINTS_PER_LB, level);
        double points = weight * multiplier;
        if(weight > 50) {
            // Above 50 lb, each further 25 lb adds 3, plus a flat 5. So 100 lb at level 2 gives 30
            // + 11 = 41, multiplied by the rep count when there is more than one rep.
            points += ((weight - 50.0) / 25) * 3 + 5;
        }
        return repCount > 1 ? points * repCount : points;
    }

    private static double pointsForDistance(Double feet, Integer repCount, Long level) {
        double multiplier = getMultiplier(POINTS_PER_FOOT_DISTANCE_ONLY, level);
        double points = feet * multiplier;
        return repCount > 1 ? points * repCount : points;
    }

    private static double pointsForTime(Integer seconds, Integer repCount, Long level) {
        double multiplier = getMultiplier(POINTS_PER_SECOND, level);
        // Adds 10 per minute on top of the per-second rate; 120 seconds at level 1 give 6 + 20 =
        // 26.
        double points = (seconds * multiplier) + ((seconds / 60.0) * 10);
        return repCount > 1 ? points * repCount : points;
    }

    private static double pointsForTime(Integer seconds, Double feet, Integer repCount, Long level) {
        // Speed is feet per second, so points grow with distance squared over time; 1000 feet in
        // 100 seconds at level 0 give 1000 × 10 × 0.0013 = 13.
        double speed = seconds > 0 ? feet / seconds : 0;

        double multiplier = getMultiplier(POINTS_PER_FOOT, level);
        double points = feet * speed * multiplier;

        return repCount > 1 ? points * repCount : points;
    }

    /**
     * A level of 7, like any level above 4, reads the index 4 rate.
     */
    private static double getMultiplier(Number[] numbers, Long level) {
        // clamp the level to the last available index
        Long adjustedLevel = level > numbers.length - 1 ? Long.valueOf(numbers.length - 1) : level;

        return numbers[adjustedLevel.intValue()].doubleValue();
    }
}
