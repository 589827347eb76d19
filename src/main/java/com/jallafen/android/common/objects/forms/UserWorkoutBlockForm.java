package com.jallafen.android.common.objects.forms;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.models.PlanWorkoutBlock;
import com.jallafen.android.common.models.UserWorkoutBlock;
import com.jallafen.android.common.models.UserWorkoutBlockExercise;
import com.jallafen.android.common.objects.plans.PlanWorkoutExerciseObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Form state for one block of the workout being logged. A block with a type or a summary (a
 * superset, a circuit) is special; a plain block has neither.
 */
public class UserWorkoutBlockForm implements Serializable
{
  private String blockType = "";
  private String summary = "";
  protected ArrayList<UserWorkoutBlockExerciseForm> exercises = new ArrayList<UserWorkoutBlockExerciseForm>();
  /** Rows the block takes in the logging list: one per exercise and one per set. */
  private int viewCount;

  public UserWorkoutBlockForm() {}

  /**
   * Each exercise gets its template from exercises by id; one missing there gets none.
   */
  public UserWorkoutBlockForm(PlanWorkoutBlock block, List<Exercise> exercises) {
    blockType = block.getBlockType();
    summary = block.getSummary();
    for (PlanWorkoutExerciseObject planExercise : block.getExercises()) {
      this.exercises.add(new UserWorkoutBlockExerciseForm(planExercise, exerciseWithId(exercises, planExercise.getExercise_id())));
    }
  }

  public UserWorkoutBlockForm(UserWorkoutBlock block, List<Exercise> exercises) {
    blockType = block.getBlockType();
    summary = block.getSummary();
    for (UserWorkoutBlockExercise blockExercise : block.getExercises()) {
      this.exercises.add(new UserWorkoutBlockExerciseForm(blockExercise, exerciseWithId(exercises, blockExercise.getExerciseId())));
    }
  }

  private static Exercise exerciseWithId(List<Exercise> exercises, long exerciseId) {
    if (exercises != null) {
      for (Exercise exercise : exercises) {
        if (exercise.getExerciseId() == exerciseId) {
          return exercise;
        }
      }
    }
    return null;
  }

  public String getBlockType() {
    return blockType;
  }

  public String blockSummary() {
    return summary;
  }

  public List<UserWorkoutBlockExerciseForm> getExercises() {
    return exercises;
  }

  public void updateBlockViewCounts() {
    viewCount = 0;
    for (UserWorkoutBlockExerciseForm exercise : exercises) {
      viewCount += 1 + exercise.getSetForms().size();
    }
  }

  public void removeExerciseFormsWithStatusOtherThan(UserWorkoutBlockExerciseForm.WorkoutExerciseFormCompletionStatus status) {
    List<UserWorkoutBlockExerciseForm> formsToRemove = new ArrayList<UserWorkoutBlockExerciseForm>();
    for (UserWorkoutBlockExerciseForm exercise : exercises) {
      if (exercise.getCompletionStatus() != status) {
        formsToRemove.add(exercise);
      }
    }
    exercises.removeAll(formsToRemove);
  }

  /**
   * Exercise ids in block order, repeats included.
   */
  public List<Long> allExerciseIds() {
    List<Long> ids = new ArrayList<Long>();
    for (UserWorkoutBlockExerciseForm exercise : exercises) {
      ids.add(exercise.getExerciseId());
    }
    return ids;
  }

  /**
   * Appends one form, with one empty set, per exercise.
   */
  public void addExercises(List<Exercise> exercises) {
    for (Exercise exercise : exercises) {
      this.exercises.add(new UserWorkoutBlockExerciseForm(exercise));
    }
  }

  /**
   * Gives each exercise form its template exercise by id. Ids missing from the map leave the form
   * without one.
   */
  public void fillExercises(Map<Long, Exercise> templateExerciseById) {
    for (UserWorkoutBlockExerciseForm exercise : exercises) {
      exercise.setExercise(templateExerciseById.get(exercise.getExerciseId()));
    }
  }

  /**
   * The block as sent in the workout submission's blocks_attributes.
   */
  public JSONObject toJSON() {
    JSONObject block = new JSONObject();
    block.put("block_type", blockType);
    block.put("summary", summary);

    JSONArray exercisesJson = new JSONArray();
    for (UserWorkoutBlockExerciseForm exercise : exercises) {
      exercisesJson.add(exercise.toJSON());
    }
    block.put("workout_exercises_attributes", exercisesJson);

    return block;
  }
}
