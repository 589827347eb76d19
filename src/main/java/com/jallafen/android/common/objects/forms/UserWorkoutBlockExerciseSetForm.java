package com.jallafen.android.common.objects.forms;

import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.formstrategies.PointCalculationStrategy;
import com.jallafen.android.common.models.UserWorkoutBlockExerciseSet;

import java.io.Serializable;
import java.util.List;

/**
 * Form state for one set: reps, weight (lbs), time (seconds) and distance (feet). Only the values
 * named by the exercise's fields count; the fields list is the exercise form's own, shared by all
 * of its sets.
 */
public class UserWorkoutBlockExerciseSetForm implements Serializable
{
  private List<String> fields;

  private Integer repNumber = 0;
  private double weight;
  private double time;
  private double distance;

  private long points;

  public UserWorkoutBlockExerciseSetForm(List<String> fields) {
    this.fields = fields;
  }

  public UserWorkoutBlockExerciseSetForm(List<String> fields, int repNumber, double weight, double time, double distance) {
    this.fields = fields;
    this.repNumber = repNumber;
    this.weight = weight;
    this.time = time;
    this.distance = distance;
  }

  public List<String> getFields() {
    return fields;
  }

  public Integer getRepNumber() {
    return repNumber;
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

  /**
   * Scores the set for an exercise of the given level and keeps the result.
   */
  public long calculatePoints(Long level) {
    points = PointCalculationStrategy.getTotalPointsForExerciseSetForm(this, level);
    return points;
  }

  /**
   * True when one of the set's fields holds a positive value, the same rule the workout form
   * cleanses sets by.
   */
  public boolean hasActivity() {
    return (fields.contains("reps") && repNumber > 0)
        || (fields.contains("weight") && weight > 0)
        || (fields.contains("time") && time > 0)
        || (fields.contains("distance") && distance > 0);
  }

  public String setSummary() {
    return UserWorkoutBlockExerciseSet.summaryFor(fields, repNumber, weight, time, distance);
  }

  public JSONObject toJSON() {
    JSONObject set = new JSONObject();
    set.put("reps", repNumber);
    set.put("weight", weight);
    set.put("time", time);
    set.put("distance", distance);
    set.put("total_points", points);
    return set;
  }
}
