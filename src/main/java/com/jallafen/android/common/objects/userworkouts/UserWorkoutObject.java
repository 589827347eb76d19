package com.jallafen.android.common.objects.userworkouts;

import com.activeandroid.annotation.Column;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.database.UserWorkoutExerciseManager;
import com.jallafen.android.common.objects.AppObject;
import com.jallafen.android.common.objects.search.GymObject;
import com.fuzz.android.fastparser.FastJSONParser;
import com.fuzz.android.parser.FieldParsible;
import com.fuzz.android.parser.Setter;

import java.util.ArrayList;
import java.util.List;

/**
 * A stored workout of the user. parseField handles only "blocks": the exercises of all blocks
 * become this workout's exercises, in block order.
 */
public class UserWorkoutObject extends AppObject implements FieldParsible
{
  private static final String BLOCKS = "blocks";

  /** Unix seconds, UTC midnight of the workout's day */
  @Column private long workout_date;
  @Column private Long gym_id;
  /** Saved along with the workout when it is saved. */
  @Column private GymObject gym;

  /**
   * Holds only the exercises parsed from JSON, null on workouts loaded from the database. No
   * initializer, which would run after super(json) and wipe it.
   */
  private List<UserWorkoutExerciseObject> exercises;

  public UserWorkoutObject() {
    super();
  }

  /**
   * Parses the workout and queues its exercises for a background save.
   */
  public UserWorkoutObject(JSONObject json) {
    this(json, true);
  }

  /**
   * Without saveExercises the parsed exercises are only kept on the object (workoutExercises()),
   * for the caller to store.
   */
  public UserWorkoutObject(JSONObject json, boolean saveExercises) {
    super(json);

    if (saveExercises && exercises != null) {
      UserWorkoutExerciseManager.getSharedInstance().addAllInBackground(exercises);
    }
  }

  /**
   * Fills this workout from json, exercises included. Nothing is stored.
   */
  public void addJson(JSONObject json) {
    new FastJSONParser<UserWorkoutObject>().parse(this, json);
  }

  /**
   * The parsed exercises when there are any, else the stored rows whose workout_id is this
   * workout's uid.
   */
  public List<UserWorkoutExerciseObject> workoutExercises() {
    if (exercises != null) {
      return exercises;
    }
    return getManyFromCurrentUid(UserWorkoutExerciseObject.class, "workout_id");
  }

  public GymObject gym() {
    return gym;
  }

  public Long getGym_id() {
    return gym_id;
  }

  public void setGymId(Long gymId) {
    gym_id = gymId;
  }

  public long getWorkout_date() {
    return workout_date;
  }

  /**
   * Keeps one row per workout: a saved copy (e.g. the server's reply to an update) replaces the
   * stored one.
   */
  @Override
  public Long save() {
    return saveReplacingUid();
  }

  @Override
  public boolean parseField(String key, Setter setter, Object value) {
    if (!key.equals(BLOCKS)) {
      return false;
    }

    exercises = new ArrayList<UserWorkoutExerciseObject>();
    JSONArray blocks = (JSONArray) value;
    for (int b = 0; b < blocks.size(); b++) {
      JSONArray blockExercises = blocks.getJSONObject(b).getJSONArray("workout_exercises");
      if (blockExercises != null) {
        for (int e = 0; e < blockExercises.size(); e++) {
          exercises.add(new UserWorkoutExerciseObject(blockExercises.getJSONObject(e)));
        }
      }
    }
    return true;
  }
}
