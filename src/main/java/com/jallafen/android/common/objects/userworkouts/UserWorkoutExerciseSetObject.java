package com.jallafen.android.common.objects.userworkouts;

import com.activeandroid.annotation.Ignore;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.models.UserWorkoutBlockExerciseSet;
import com.jallafen.android.common.objects.AppObject;

import java.util.List;
import java.util.Map;

/**
 * One set of a stored workout exercise. Sets are kept inside their exercise's row, not as rows of
 * their own; this object is built from one of them.
 */
@Ignore
public class UserWorkoutExerciseSetObject extends AppObject
{
  private int reps;
  private double weight;
  private double time;
  private double distance;
  private long total_points;
  /** A personal record */
  private boolean pr;
  /** A site record */
  private boolean sr;

  /** The exercise's fields, which tell which values count. */
  private List<String> mFields;

  public UserWorkoutExerciseSetObject() {
    super();
  }

  public UserWorkoutExerciseSetObject(Map set, List<String> fields) {
    super(new JSONObject(set));
    mFields = fields;
  }

  public int getReps() {
    return reps;
  }

  public double getWeight() {
    return weight;
  }

  public double getTime() {
    return time;
  }

  public double getDistance() {
    return distance;
  }

  public long getTotal_points() {
    return total_points;
  }

  public boolean isPr() {
    return pr;
  }

  public boolean isSr() {
    return sr;
  }

  public String setSummary() {
    return UserWorkoutBlockExerciseSet.summaryFor(mFields, reps, weight, time, distance);
  }
}
