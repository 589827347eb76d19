package com.jallafen.android.common.objects.userworkouts;

import com.activeandroid.annotation.Column;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.objects.AppObject;
import com.fuzz.android.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A stored exercise of a logged workout, in the workout_exercises shape of the API. Its sets are
 * kept in its own row.
 */
public class UserWorkoutExerciseObject extends AppObject
{
  @Column private long workout_id;
  @Column private long exercise_id;
  @Column private String notes;
  @Column private ArrayList<String> fields;
  @Column private long total_points;
  @Column private long total_calories;
  @Column private double total_weight;
  @Column private ArrayList<Map> workout_exercise_sets;

  public UserWorkoutExerciseObject() {
    super();
  }

  public UserWorkoutExerciseObject(JSONObject json) {
    super(json);
  }

  public long getWorkout_id() {
    return workout_id;
  }

  public long getExercise_id() {
    return exercise_id;
  }

  public String getNotes() {
    return notes;
  }

  /**
   * Never null.
   */
  public List<String> getFields() {
    return fields != null ? fields : new ArrayList<String>();
  }

  public long getTotal_points() {
    return total_points;
  }

  public long getTotal_calories() {
    return total_calories;
  }

  public double getTotal_weight() {
    return total_weight;
  }

  /**
   * The sets in stored order, built anew on each call; empty when there are none.
   */
  public List<UserWorkoutExerciseSetObject> workoutExerciseSetObjects() {
    List<UserWorkoutExerciseSetObject> sets = new ArrayList<UserWorkoutExerciseSetObject>();
    if (workout_exercise_sets != null) {
      for (Map set : workout_exercise_sets) {
        sets.add(new UserWorkoutExerciseSetObject(set, getFields()));
      }
    }
    return sets;
  }

  /**
   * For example "2 sets: 10 reps x 135 lbs, 8 reps x 145 lbs".
   */
  public String exerciseSummary() {
    List<String> parts = new ArrayList<String>();
    for (UserWorkoutExerciseSetObject set : workoutExerciseSetObjects()) {
      parts.add(set.setSummary());
    }
    return parts.size() + (parts.size() == 1 ? " set: " : " sets: ") + StringUtils.join(parts, ", ");
  }
}
