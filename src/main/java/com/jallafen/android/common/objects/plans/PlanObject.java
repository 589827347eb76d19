/*
 * Represents a workout plan that is parsed from server JSON, stored through ActiveAndroid and read
 * back with queries. While the JSON is parsed, parseField turns the workouts and objectives arrays
 * into object lists. The constructor then stores those objects, replacing earlier objectives
 * stored under the same uid. Stored workouts and objectives are later read by plan id or uid.
 * Plans also support share links, image size variants, value equality and name filtering for a
 * list adapter.
 */
package com.jallafen.android.common.objects.plans;

import com.activeandroid.Cache;
import com.activeandroid.annotation.Column;
import com.activeandroid.manager.SingleDBManager;
import com.activeandroid.query.Delete;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.adapters.PowerObjectViewFilterAdapter;
import com.jallafen.android.common.objects.AppObject;
import com.jallafen.android.common.requests.RequestHelper;
import com.fuzz.android.parser.FieldParsible;
import com.fuzz.android.parser.Setter;
import com.fuzz.android.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class PlanObject extends AppObject implements FieldParsible, PowerObjectViewFilterAdapter.Filterable
{
  // Keys handled in parseField
  private static final String
    OBJECTIVES = "objectives",
    WORKOUTS = "workouts"
    ;



  // Fields
  @Column private String recommended_days_per_week;
  @Column private int recommended_length;
  @Column private String plan_type;
  @Column private String diet_keyword;
  @Column private int gender;
  @Column private boolean premium;
  @Column private String video_url;
  @Column private String difficulty_level;
  @Column private String large_plan_image;
  @Column private String ios_large_plan_image;
  @Column private int rating;
  @Column private String plan_description;
  /**
   * Stored as a column with cascade delete; it is separate from the parsed workouts list below.
   */
  @Column(name = "workouts", onDelete = Column.ForeignKeyAction.CASCADE) private PlanWorkoutObject workout;
  @Column private ArrayList<Integer> days;
  /**
   * Held in memory only: set by parseField from the JSON and null for a plan that was not built
   * from JSON with a workouts array.
   */
  private List<PlanWorkoutObject> workouts;
  private ArrayList<PlanObjectiveObject> objectives;

  /**
   * Reads the objective rows stored under this plan's uid, the rows the JSON constructor writes,
   * and returns only their names.
   */
  public List<String> objectives() {
    List<String> allObjectives = new ArrayList<String>();
    List<PlanObjectiveObject> objectives = getManyFromCurrentUid(PlanObjectiveObject.class, "uid");
    for (PlanObjectiveObject planObjective : objectives) {
      allObjectives.add(planObjective.getName());
    }

    return allObjectives;
  }

  /**
   * Runs the same query as getSortedWorkouts: stored workouts whose workout_plan_id matches this
   * plan's id, ordered by sort_order.
   */
  public List<PlanWorkoutObject> workouts() {
    return getManyFromFieldWithSort(PlanWorkoutObject.class, this.id, "workout_plan_id", "sort_order ASC");
  }

  public List<PlanWorkoutObject> getSortedWorkouts() {
    From query = new Select().from(PlanWorkoutObject.class).orderBy("sort_order ASC");
    // The column is qualified with the table name, so the filter stays tied to the workout table.
    return query.where(Cache.getTableName(PlanWorkoutObject.class) + ".workout_plan_id=?", id).execute();
  }

  public PlanObject() {}

  public PlanObject(JSONObject json) {
    super(json);

    // These lists are non-null only when parsing the JSON reached parseField with the matching
    // keys.
    if (objectives != null) {
      // Objectives carry this plan's uid, so a plan opened again replaces them as a set.
      new Delete().from(PlanObjectiveObject.class).where("uid=?", getUId()).execute();
      for (PlanObjectiveObject obj : objectives) {
        // The objectives were parsed with a null first argument; here each one gets this plan's
        // uid, which links it to objectives().
        obj.setId(getUId());
        SingleDBManager.getSharedInstance().addInBackground(obj);
      }
    }

    if (workouts != null) {
      for (PlanWorkoutObject obj : workouts) {
        // Workouts are stored as parsed, without the delete-first step used for objectives.
        SingleDBManager.getSharedInstance().addInBackground(obj);
      }
    }
  }

  /**
   * Keeps one row per plan: a plan opened again replaces the stored one.
   */
  @Override
  public Long save() {
    return saveReplacingUid();
  }

  public PlanWorkoutObject getWorkout() {
    return workout;
  }

  // Plan fields
  public int getRecommended_length() {
    return recommended_length;
  }

  public String getPlan_type() {
    return plan_type;
  }

  public String getDiet_keyword() {
    return diet_keyword;
  }

  public int getGender() {
    return gender;
  }

  public boolean isPremium() {
    return premium;
  }

  public String getVideo_url() {
    return video_url;
  }

  public String getDifficulty_level() {
    return difficulty_level;
  }

  // The image size is picked by replacing the "profile" token in the stored URL.
  public String getLarge_plan_image() {
    return StringUtils.stringNotNullOrEmpty(large_plan_image) ? large_plan_image.replace("profile", "ios_large") : "";
  }

  /**
   * A null or empty stored URL gives ""; a URL with no "profile" token comes back unchanged for
   * both sizes.
   */
  public String getSmall_plan_image() {
    return StringUtils.stringNotNullOrEmpty(large_plan_image) ? large_plan_image.replace("profile", "ios_small") : "";
  }


  public int getRating() {
    return rating;
  }

  public String getPlan_description() {
    return plan_description;
  }

  /**
   * When days is null, a new empty list is returned each time, so adding to it does not change the
   * plan.
   */
  public ArrayList<Integer> getDays() {
    if (this.days != null) {
      return this.days;
    }


    return new ArrayList<Integer>();
  }

  public List<PlanWorkoutObject> getWorkouts() {
    return workouts;
  }

  public String getRecommended_days_per_week() {
    return recommended_days_per_week;
  }

  /**
   * The plan id is appended directly to the share URL base.
   */
  public String getLink() {
    return RequestHelper.PLANS.getShareUrl() + getId();
  }

  // --------------------------------------------------------------------------------------------------------------------
  // FieldParsible
  // --------------------------------------------------------------------------------------------------------------------

  @Override
  public boolean parseField(String key, Setter setter, Object value) {
    boolean isLocated = true;

    if (key.equalsIgnoreCase(WORKOUTS)) {
      JSONArray jsonArray = (JSONArray) value;
      ArrayList<PlanWorkoutObject> workoutArray = new ArrayList<PlanWorkoutObject>();
      for (int j = 0; j < jsonArray.size(); j++) {
        try {
          // An element that fails to parse is logged and skipped, so the list can be shorter than
          // the array and later items shift up.
          workoutArray.add(new PlanWorkoutObject(jsonArray.getJSONObject(j)));
        } catch (Throwable t) {
          t.printStackTrace();
        }
      }

      setter.set(workoutArray);
    } else if (key.equalsIgnoreCase(OBJECTIVES)) {
      JSONArray jsonArray = (JSONArray) value;
      ArrayList<PlanObjectiveObject> objectiveArray = new ArrayList<PlanObjectiveObject>();
      for (int j = 0; j < jsonArray.size(); j++) {
        try {
          // Each objective keeps its position in the array as its third argument.
          objectiveArray.add(new PlanObjectiveObject(null, jsonArray.getString(j), j));
        } catch (Throwable t) {
          t.printStackTrace();
        }
      }
      setter.set(objectiveArray);
    } else {
      isLocated = false;
    }

    return isLocated;
  }


  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    // Compares the same fields that hashCode combines; days is left out of both, so plans that
    // differ only in days count as equal.
    if (!super.equals(o)) return false;

    PlanObject that = (PlanObject) o;

    if (gender != that.gender) return false;
    if (premium != that.premium) return false;
    if (rating != that.rating) return false;
    if (recommended_length != that.recommended_length) return false;
    if (diet_keyword != null ? !diet_keyword.equals(that.diet_keyword) : that.diet_keyword != null) return false;
    if (difficulty_level != null ? !difficulty_level.equals(that.difficulty_level) : that.difficulty_level != null)
      return false;
    if (large_plan_image != null ? !large_plan_image.equals(that.large_plan_image) : that.large_plan_image != null)
      return false;
    if (objectives != null ? !objectives.equals(that.objectives) : that.objectives != null) return false;
    if (plan_description != null ? !plan_description.equals(that.plan_description) : that.plan_description != null)
      return false;
    if (plan_type != null ? !plan_type.equals(that.plan_type) : that.plan_type != null) return false;
    if (recommended_days_per_week != null ? !recommended_days_per_week.equals(that.recommended_days_per_week) : that.recommended_days_per_week != null)
      return false;
    if (video_url != null ? !video_url.equals(that.video_url) : that.video_url != null) return false;
    if (workout != null ? !workout.equals(that.workout) : that.workout != null) return false;
    if (workouts != null ? !workouts.equals(that.workouts) : that.workouts != null) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    result = 31 * result + (recommended_days_per_week != null ? recommended_days_per_week.hashCode() : 0);
    result = 31 * result + recommended_length;
    result = 31 * result + (plan_type != null ? plan_type.hashCode() : 0);
    result = 31 * result + (diet_keyword != null ? diet_keyword.hashCode() : 0);
    result = 31 * result + gender;
    result = 31 * result + (premium ? 1 : 0);
    result = 31 * result + (video_url != null ? video_url.hashCode() : 0);
    result = 31 * result + (objectives != null ? objectives.hashCode() : 0);
    result = 31 * result + (difficulty_level != null ? difficulty_level.hashCode() : 0);
    result = 31 * result + (large_plan_image != null ? large_plan_image.hashCode() : 0);
    result = 31 * result + rating;
    result = 31 * result + (plan_description != null ? plan_description.hashCode() : 0);
    result = 31 * result + (workouts != null ? workouts.hashCode() : 0);
    result = 31 * result + (workout != null ? workout.hashCode() : 0);
    return result;
  }

  public long getWorkoutCount() {
    // Counts in the database rather than loading the rows; it uses the same filter as workouts().
    return new Select().count().from(PlanWorkoutObject.class).where("workout_plan_id = ?", this.id).executeCount();
  }

  /* Begin definition of Filterable interface (for PowerObjectViewFilterAdapter) */
  @Override
  public boolean filter(String text) {
    // Only the plan name is lowercased, so a query with capitals never matches; callers need to
    // pass lowercase text.
    return this.getName().toLowerCase().contains(text);
  }
  /* End definition of Filterable interface */
}
