package com.jallafen.android.common.objects.forms;

import com.jallafen.android.common.formstrategies.CalorieStrategy;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.models.UserWorkoutBlockExercise;
import com.jallafen.android.common.models.UserWorkoutBlockExerciseSet;
import com.jallafen.android.common.objects.plans.PlanWorkoutExerciseObject;

/**
 * An exercise form inside a block of the workout being logged. Its template exercise (fields,
 * level, average rep time) drives the totals; it must be set before calculateTotals.
 */
public class UserWorkoutBlockExerciseForm extends UserWorkoutExerciseForm
{
  /**
   * How much of an exercise's sets hold activity: none, some or all.
   */
  public enum WorkoutExerciseFormCompletionStatus {
    NOT_STARTED,
    IN_PROGRESS,
    COMPLETED
  }

  private Exercise exercise;

  /**
   * The sets the plan prescribes: getSetsMax() sets, each with that set's reps and the plan's
   * weight, time and distance.
   */
  public UserWorkoutBlockExerciseForm(PlanWorkoutExerciseObject planExercise, Exercise exercise) {
    exerciseId = planExercise.getExercise_id();
    setExercise(exercise);

    for (int i = 0; i < planExercise.getSetsMax(); i++) {
      setForms.add(new UserWorkoutBlockExerciseSetForm(fields, planExercise.getReps(i), planExercise.getWeight(),
                                                       planExercise.getTime(), planExercise.getDistance()));
    }
  }

  /**
   * The sets as they were logged, with the logged exercise's fields, notes and totals.
   */
  public UserWorkoutBlockExerciseForm(UserWorkoutBlockExercise blockExercise, Exercise exercise) {
    exerciseId = blockExercise.getExerciseId();
    notes = blockExercise.getNotes();
    totalPoints = blockExercise.getTotalPoints();
    totalCalories = blockExercise.getTotalCalories();
    totalWeight = blockExercise.getTotalWeight();
    fields.addAll(blockExercise.getFields());
    setExercise(exercise);

    for (UserWorkoutBlockExerciseSet set : blockExercise.getSets()) {
      setForms.add(new UserWorkoutBlockExerciseSetForm(fields, set.getReps().intValue(), set.getWeight(),
                                                       set.getTime(), set.getDistance()));
    }
  }

  /**
   * A newly added exercise with one empty set.
   */
  public UserWorkoutBlockExerciseForm(Exercise exercise) {
    exerciseId = exercise.getExerciseId();
    setExercise(exercise);
    setForms.add(new UserWorkoutBlockExerciseSetForm(fields));
  }

  /**
   * Sets the template exercise. A form without fields yet takes the exercise's.
   */
  public void setExercise(Exercise exercise) {
    this.exercise = exercise;
    if (exercise != null && fields.isEmpty()) {
      fields.addAll(exercise.getFields());
    }
  }

  /**
   * Seconds per rep of the template exercise; null without one.
   */
  public Integer getExerciseAverageRepTime() {
    return exercise != null ? exercise.getAverageRepTime() : null;
  }

  /**
   * Points per set at the exercise's level, calories by CalorieStrategy, weight as weight times
   * reps (at least once) and distance summed over the sets.
   */
  public void calculateTotals() {
    totalPoints = 0;
    totalWeight = 0;
    distance = 0;

    for (UserWorkoutBlockExerciseSetForm set : setForms) {
      totalPoints += set.calculatePoints(exercise.getLevel());
      if (fields.contains("weight")) {
        totalWeight += set.getWeight() * Math.max(1, set.getRepNumber());
      }
      if (fields.contains("distance")) {
        distance += set.getDistance();
      }
    }

    totalCalories = CalorieStrategy.getCaloriesForExerciseForm(this);
  }

  public WorkoutExerciseFormCompletionStatus getCompletionStatus() {
    int active = 0;
    for (UserWorkoutBlockExerciseSetForm set : setForms) {
      if (set.hasActivity()) {
        active++;
      }
    }

    if (active == 0) {
      return WorkoutExerciseFormCompletionStatus.NOT_STARTED;
    }
    return active == setForms.size() ? WorkoutExerciseFormCompletionStatus.COMPLETED
                                     : WorkoutExerciseFormCompletionStatus.IN_PROGRESS;
  }
}
