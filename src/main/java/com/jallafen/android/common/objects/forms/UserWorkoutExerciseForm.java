package com.jallafen.android.common.objects.forms;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.objects.userworkouts.UserWorkoutExerciseObject;
import com.jallafen.android.common.objects.userworkouts.UserWorkoutExerciseSetObject;
import com.fuzz.android.util.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Form state for one exercise of a workout: its sets and totals. It is filled from a stored
 * workout exercise (the exercise history) or, as a UserWorkoutBlockExerciseForm, built while
 * logging.
 */
public class UserWorkoutExerciseForm implements Serializable
{
  protected Long exerciseId;
  protected String notes = "";
  /** What a set of this exercise records; shared with every set form. */
  protected ArrayList<String> fields = new ArrayList<String>();
  protected ArrayList<UserWorkoutBlockExerciseSetForm> setForms = new ArrayList<UserWorkoutBlockExerciseSetForm>();

  protected long totalPoints;
  protected long totalCalories;
  protected double totalWeight;
  protected double distance;

  /** The stored exercise the form was filled from, when it was kept. */
  protected UserWorkoutExerciseObject userWorkoutBlockExercise;

  public UserWorkoutExerciseForm() {}

  /**
   * Takes the stored exercise's id, notes, fields, sets and totals as they are (nothing is
   * recomputed). With keepObject the object itself is kept, so its stored sets and summary can be
   * shown.
   */
  public void fillFormWithUserWorkoutExerciseObject(UserWorkoutExerciseObject object, boolean keepObject) {
    exerciseId = object.getExercise_id();
    notes = StringUtils.stringSanitize(object.getNotes());
    totalPoints = object.getTotal_points();
    totalCalories = object.getTotal_calories();
    totalWeight = object.getTotal_weight();

    fields = new ArrayList<String>(object.getFields());
    setForms = new ArrayList<UserWorkoutBlockExerciseSetForm>();
    distance = 0;
    for (UserWorkoutExerciseSetObject set : object.workoutExerciseSetObjects()) {
      setForms.add(new UserWorkoutBlockExerciseSetForm(fields, set.getReps(), set.getWeight(), set.getTime(), set.getDistance()));
      distance += set.getDistance();
    }

    userWorkoutBlockExercise = keepObject ? object : null;
  }

  public Long getExerciseId() {
    return exerciseId;
  }

  public String getNotes() {
    return notes;
  }

  public List<UserWorkoutBlockExerciseSetForm> getSetForms() {
    return setForms;
  }

  public long getTotalPoints() {
    return totalPoints;
  }

  public long getTotalCalories() {
    return totalCalories;
  }

  /**
   * The calories entered by the user in place of the computed ones.
   */
  public void setCalories(int calories) {
    totalCalories = calories;
  }

  public double getTotalWeight() {
    return totalWeight;
  }

  public double getDistance() {
    return distance;
  }

  public UserWorkoutExerciseObject getUserWorkoutBlockExercise() {
    return userWorkoutBlockExercise;
  }

  /**
   * For example "2 sets: 10 reps x 135 lbs, 8 reps x 145 lbs"; with no sets "0 sets: ".
   */
  public String exerciseSummary() {
    List<String> parts = new ArrayList<String>();
    for (UserWorkoutBlockExerciseSetForm set : setForms) {
      parts.add(set.setSummary());
    }
    return setForms.size() + (setForms.size() == 1 ? " set: " : " sets: ") + StringUtils.join(parts, ", ");
  }

  /**
   * The exercise as sent inside a block of the workout submission.
   */
  public JSONObject toJSON() {
    JSONObject exercise = new JSONObject();
    exercise.put("exercise_id", exerciseId);
    exercise.put("notes", notes);
    exercise.put("fields", new JSONArray(new ArrayList<Object>(fields)));
    exercise.put("total_points", totalPoints);
    exercise.put("total_calories", totalCalories);
    exercise.put("total_weight", totalWeight);

    JSONArray sets = new JSONArray();
    for (UserWorkoutBlockExerciseSetForm set : setForms) {
      sets.add(set.toJSON());
    }
    exercise.put("workout_exercise_sets_attributes", sets);

    return exercise;
  }
}
