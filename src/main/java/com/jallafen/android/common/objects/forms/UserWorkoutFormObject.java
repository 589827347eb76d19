/*
 * Builds and edits the in-memory form for logging one workout, and turns it into the JSON body
 * sent to the server. It is filled either from a plan workout template or from an already saved
 * user workout. Both constructors turn each source block into a UserWorkoutBlockForm and record
 * whether any block carries a type or summary. Callers then edit it, prune empty exercises, sets
 * and blocks, recompute totals and call getSubmissionJson. A separate start timestamp tracks live
 * logging, and clone gives a deep copy by serializing the whole object graph.
 */
package com.jallafen.android.common.objects.forms;

import android.util.Log;

import com.activeandroid.annotation.Ignore;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.models.PlanWorkout;
import com.jallafen.android.common.models.PlanWorkoutBlock;
import com.jallafen.android.common.models.UserPlan;
import com.jallafen.android.common.models.UserWorkout;
import com.jallafen.android.common.models.UserWorkoutBlock;
import com.jallafen.android.common.objects.AppObject;
import com.fuzz.android.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;

@Ignore
public class UserWorkoutFormObject extends AppObject
{
  /**
   * Order matters: blocks are sent in this order in blocks_attributes, and addExercises always
   * appends to the last one.
   */
  private ArrayList<UserWorkoutBlockForm> blocks = new ArrayList<UserWorkoutBlockForm>();
  protected ArrayList<Long> buddys = new ArrayList<Long>();
  /**
   * Once true it stays true, because both constructors skip the check after the first block that
   * has a type or summary.
   */
  private Boolean hasSpecialBlocks = false;
  private boolean favorite = false;
  private boolean isCompleted = false;
  private boolean isChanged = false;


  // User data
  private long mood = -1;
  /**
   * Only sent when zero or above, and otherwise sent as null; the plan-based constructor leaves it
   * at 0, so that form sends gym 0.
   */
  private long gymId;
  private double bodyWeight;
  private long time;    // Total time in milliseconds
  private long calories;
  private long points;
  private double distance;
  private double weight;

  private String notes;

  private LocalDate workoutDate;
  /**
   * userPlanId stays 0 unless a matching active user plan exists; userWorkoutId stays 0 for a form
   * built from a plan.
   */
  private long workout_plan_id, plan_workout_id, userPlanId, userWorkoutId;
  /**
   * Zero means no start time is set, and getStartLoggingTime then derives one.
   */
  private long mStartLoggingTime = 0;

  public UserWorkoutFormObject() {}

  /**
   * Starts an unsaved workout from a plan template on the chosen date, with no user totals, so
   * mood stays -1 and is sent as null.
   */
  public UserWorkoutFormObject(PlanWorkout planWorkout, List<Exercise> exercises, LocalDate userSelectedDate) {
    plan_workout_id = planWorkout.getPlanWorkoutId();
    workout_plan_id = planWorkout.getPlanId();
    name = planWorkout.getName();
    this.workoutDate = userSelectedDate;
    favorite = false;

    UserPlan userPlan = UserPlan.userPlanForPlanWorkoutId(plan_workout_id);

    if (userPlan != null && userPlan.getIsActive()) {
      userPlanId = userPlan.getUserPlanId();
    }

    blocks = new ArrayList<UserWorkoutBlockForm>();
    for (PlanWorkoutBlock block : planWorkout.getBlocks()) {
      UserWorkoutBlockForm blockForm = new UserWorkoutBlockForm(block, exercises);

      blocks.add(blockForm);

      if (!hasSpecialBlocks) {
        hasSpecialBlocks = blockForm.getBlockType().length() > 0 || blockForm.blockSummary().length() > 0;
      }
    }
  }

  public UserWorkoutFormObject(UserWorkout userWorkout, List<Exercise> exercises)
  {
    userWorkoutId = userWorkout.getUserWorkoutId();
    workout_plan_id = userWorkout.getWorkoutPlanId();
    plan_workout_id = userWorkout.getPlanWorkoutId();
    // The stored total is in seconds and this form keeps milliseconds, so 95 s becomes 95000 ms;
    // getSubmissionJson divides it back.
    time = userWorkout.getTotalTime() * 1000L;
    calories = userWorkout.getTotalCalories();
    points = userWorkout.getTotalPoints();
    distance = userWorkout.getTotalDistance().doubleValue();
    weight = userWorkout.getTotalWeight().doubleValue();
    gymId = userWorkout.getGymId();
    mood = userWorkout.getMood();
    name = userWorkout.getName();
    notes = userWorkout.getNotes();
    buddys = userWorkout.getBuddys();
    workoutDate = userWorkout.getWorkoutDate();
    favorite = userWorkout.getFavorite();

    UserPlan userPlan = UserPlan.userPlanForPlanWorkoutId(plan_workout_id);

    if (userPlan != null && userPlan.getIsActive()) {
      userPlanId = userPlan.getUserPlanId();
    }

    ArrayList<UserWorkoutBlockForm> blockFormArray = new ArrayList<UserWorkoutBlockForm>();
    for (UserWorkoutBlock block : userWorkout.getBlocks()) {
      UserWorkoutBlockForm blockForm = new UserWorkoutBlockForm(block, exercises);

      blockFormArray.add(blockForm);

      if (!hasSpecialBlocks) {
        hasSpecialBlocks = blockForm.getBlockType().length() > 0 || blockForm.blockSummary().length() > 0;
      }
    }

    // blocks is replaced only after every block form is built, so it never holds a half-built
    // list.
    blocks = blockFormArray;
  }

  /**
   * Marks the form completed as a side effect, so call it only when submitting. workoutDate must
   * be set or the date conversion fails. The workout is wrapped under a "workout" key.
   */
  public JSONObject getSubmissionJson()
  {
    isCompleted = true;

    JSONObject workout = new JSONObject();
    addToDictionary(workout, "via_logger", true);
    addToDictionary(workout, "completed", isCompleted);
    addToDictionary(workout, "name", name);
    addToDictionary(workout, "notes", notes);
    // Sends the UTC midnight of the chosen day as epoch seconds, whatever the device time zone.
    addToDictionary(workout, "workout_date", workoutDate.toDateTimeAtStartOfDay(DateTimeZone.UTC).getMillis() / 1000);
    addToDictionary(workout, "provider", "android");
    addToDictionary(workout, "user_plan_id", userPlanId);
    addToDictionary(workout, "plan_workout_id", plan_workout_id);
    addToDictionary(workout, "body_weight", bodyWeight);
    // Integer division drops the remainder, so 90500 ms is sent as 90 seconds.
    addToDictionary(workout, "total_workout_time", time / 1000);
    addToDictionary(workout, "favorite", favorite);

    // The key is first set to null so the server always receives gym_id, and it is overwritten
    // only when a real id is present; mood and buddys below follow the same pattern.
    workout.put("gym_id", null);

    if (gymId >= 0) {
      addToDictionary(workout, "gym_id", gymId);
    }

    workout.put("mood", null);

    // A negative mood, such as the -1 default, is sent as null.
    if (mood >= 0) {
      addToDictionary(workout, "mood", mood);
    }

    workout.put("buddys", null);

    if (buddys != null && buddys.size() > 0) {
      JSONArray buddysIn = new JSONArray();
      for (int i = 0; i < buddys.size(); i++) {
        buddysIn.add(buddys.get(i));
      }
      workout.put("buddys", buddysIn);
    }

    // Each block serializes itself; an empty blocks list still sends an empty array.
    workout.put("blocks_attributes", new JSONArray());
    for (UserWorkoutBlockForm blockForm : blocks) {
      ((JSONArray) workout.get("blocks_attributes")).add(blockForm.toJSON());
    }

    JSONObject object = new JSONObject();
    object.put("workout", workout);

    return object;
  }

  // --------------------------------------------------------------------------------------------------------------------
  // Cleansing
  // --------------------------------------------------------------------------------------------------------------------

  public void removeExerciseFormsWithStatusOtherThan(UserWorkoutBlockExerciseForm.WorkoutExerciseFormCompletionStatus status)
  {
    // Exercises are filtered and their empty sets dropped before blocks are checked, so a block
    // emptied by the filter is removed in the same call.
    for (UserWorkoutBlockForm b : blocks) {
      b.removeExerciseFormsWithStatusOtherThan(status);
      for (UserWorkoutBlockExerciseForm e : b.exercises) {
        removeExerciseSetFormsWithNoActivity(e);
      }
    }

    removeEmptyBlocks();
  }

  public void removeEmptyBlocks() {
    List<UserWorkoutBlockForm> blocksToRemove = new ArrayList<UserWorkoutBlockForm>();

    for (UserWorkoutBlockForm b : blocks) {
      if (b.exercises.size() < 1) {
        blocksToRemove.add(b);
      }
    }

    // Candidates are gathered first and removed afterwards, so the list is not changed while the
    // loop is still iterating over it.
    blocks.removeAll(blocksToRemove);
  }

  /**
   * Keeps a set only if at least one field it lists has a positive value. With fields reps and
   * weight, reps 0 and weight 20, the set stays; with only time at 0 it is removed. Values for
   * fields the set does not list are ignored.
   */
  private void removeExerciseSetFormsWithNoActivity(UserWorkoutExerciseForm uwEF)
  {
    int numSets = uwEF.getSetForms().size();
    ArrayList<UserWorkoutBlockExerciseSetForm> removableSets =
            new ArrayList<UserWorkoutBlockExerciseSetForm>();

    for (int s = 0; s < numSets; s++) {
      UserWorkoutBlockExerciseSetForm uwBES = uwEF.getSetForms().get(s);

      boolean hasReps, hasWeight, hasTime, hasDistance;

      hasReps = uwBES.getFields().contains("reps");
      hasReps = hasReps && uwBES.getRepNumber().intValue() > 0;

      hasWeight = uwBES.getFields().contains("weight");
      hasWeight = hasWeight && uwBES.getWeight() > 0;

      hasTime = uwBES.getFields().contains("time");
      hasTime = hasTime && uwBES.getTime() > 0;

      hasDistance = uwBES.getFields().contains("distance");
      hasDistance = hasDistance && uwBES.getDistance() > 0;

      if (!hasReps && !hasWeight && !hasTime && !hasDistance) {
        removableSets.add(uwBES);
      }
    }

    uwEF.getSetForms().removeAll(removableSets);
  }

  // --------------------------------------------------------------------------------------------------------------------
  // Acts
  // --------------------------------------------------------------------------------------------------------------------

  public void calculateTotals() {
    // Recomputes weight, calories, points and distance from the exercises; time is left as it is
    // and is set through setTotalTime.
    weight = 0;
    calories = 0;
    // Every workout gets a base of 25 points, so two exercises worth 10 each total 45.
    points = 25;
    distance = 0;

    for (UserWorkoutBlockForm uwB : blocks) {
      for (UserWorkoutBlockExerciseForm uwBEF : uwB.exercises) {
        uwBEF.calculateTotals();
        weight += uwBEF.getTotalWeight();
        calories += uwBEF.getTotalCalories();
        points += uwBEF.getTotalPoints();
        distance += uwBEF.getDistance();
      }
    }
  }


  public void setTotalTime(long time) {
    this.time = time;
  }

  /*
  Getters
   */
  public double getDistance(){
    return distance;
  }

  public long getTotalWorkoutTime() {
    return time;
  }

  public long getCalories() {
    return calories;
  }

  public double getWeight() {
    return weight;
  }

  public long getPoints() {
    return points;
  }

  public boolean isFavorite() {
    return favorite;
  }

  public void setFavorite(boolean favorite){
    this.favorite = favorite;
  }

  /**
   * True when blocks is null or no block has any exercise, so a workout made only of empty blocks
   * counts as empty.
   */
  public boolean isEmpty(){
    if (blocks != null){
      for (UserWorkoutBlockForm block : blocks){
        if (block.getExercises() != null && block.getExercises().size() > 0) {
          return false;
        }
      }
    }
    return true;
  }

  public double getBodyWeight() {
    return bodyWeight;
  }

  public void setBodyWeight(long newWeight) {
    this.bodyWeight = newWeight;
  }

  public void setNotes(String newNote){
    notes = newNote;
  }

  public String getNotes(){
    return StringUtils.stringSanitize(notes);
  }

  public LocalDate getWorkoutDate(){
    return workoutDate;
  }

  public void setWorkoutDate(LocalDate newDate){
    workoutDate = newDate;
  }

  public List<UserWorkoutBlockForm> getBlocks() {
    return blocks;
  }

  public Boolean getHasSpecialBlocks() { return hasSpecialBlocks; }

  // --------------------------------------------------------------------------------------------------------------------
  //
  // Tracked Logging Time
  //
  // --------------------------------------------------------------------------------------------------------------------

  public long getStartLoggingTime(){
    // Backdates the start by the time already logged, so now minus start covers earlier sessions
    // as well: with 60000 ms logged, start becomes now minus 60000.
    if (mStartLoggingTime == 0) mStartLoggingTime = System.currentTimeMillis() - getTotalWorkoutTime();
    return mStartLoggingTime;
  }
  /**
   * Unlike getStartLoggingTime, this ignores time already logged and restarts from now.
   */
  public void startLoggingTime(){
    mStartLoggingTime = System.currentTimeMillis();
  }
  public void setStartLoggingTime(long start){
    mStartLoggingTime = start;
  }
  /**
   * Clears the start so the next getStartLoggingTime derives it again from the stored total time.
   */
  public void stopLoggingTime(){
    mStartLoggingTime = 0;
  }

  // --------------------------------------------------------------------------------------------------------------------
  //
  // AppObject implementation
  //
  // --------------------------------------------------------------------------------------------------------------------

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    UserWorkoutFormObject that = (UserWorkoutFormObject) o;

    // Two forms are equal when their AppObject ids match, including both null; none of the workout
    // data is compared.
    return !(id != null ? !id.equals(that.id) : that.id != null);
  }

  public boolean isChanged() {
    return isChanged;
  }

  public void setChanged(boolean isChanged) {
    this.isChanged = isChanged;
  }

  public Long getWorkoutPlanId(){return workout_plan_id;}
  public Long getPlanWorkoutId(){return plan_workout_id;}

  public long getUserWorkoutId() {
    return userWorkoutId;
  }

  public void setUserWorkoutId(long userWorkoutId) {
    this.userWorkoutId = userWorkoutId;
  }

  public List<Long> allExerciseIds() {
    // A set removes ids repeated across blocks, so the returned order is not the block order.
    HashSet<Long> ids = new HashSet<Long>();
    for (UserWorkoutBlockForm block : blocks) {
      ids.addAll(block.allExerciseIds());
    }

    return new ArrayList<Long>(ids);
  }

  /**
   * With no blocks, one empty block is created first; new exercises always go into the last block
   * and totals are recomputed at once.
   */
  public void addExercises(List<Exercise> exercises) {
    if (blocks.size() < 1) {
      UserWorkoutBlockForm block = new UserWorkoutBlockForm();
      blocks.add(block);
    }

    blocks.get(blocks.size() - 1).addExercises(exercises);
    calculateTotals();
  }

  public void fillExercises(Map<Long, Exercise> templateExerciseById) {
    for (UserWorkoutBlockForm block : blocks) {
      block.fillExercises(templateExerciseById);
    }
  }

  public void updateBlockViewCounts() {
    for (UserWorkoutBlockForm block : blocks) {
      block.updateBlockViewCounts();
    }
  }

  // --------------------------------------------------------------------------------------------------------------------
  // Protocols
  // --------------------------------------------------------------------------------------------------------------------

  // Deep copy through serialization
  @Override
  public UserWorkoutFormObject clone() {
    // The whole graph is written and read back, so every object reachable from this form must be
    // serializable.
    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream() ;
      ObjectOutputStream oos = new ObjectOutputStream(bos) ;
      oos.writeObject(this);

      ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
      ObjectInputStream ois = new ObjectInputStream(bis);

      return (UserWorkoutFormObject) ois.readObject();
    } catch (Exception e) {
      Log.e("", "" + e.getMessage());
      Log.e("", "" + Log.getStackTraceString(e));
    }

    return null;
  }

  /**
   * Leaves out null values, so a null name or notes means the key is missing from the JSON rather
   * than sent as null.
   */
  private void addToDictionary(JSONObject dictionary, String key, Object value)
  {
    if (value != null) {
      dictionary.put(key, value);
    }
  }
}
