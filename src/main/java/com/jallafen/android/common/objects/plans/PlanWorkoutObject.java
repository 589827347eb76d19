/*
 * Represents one workout of a plan, stored as a row, together with the exercises that belong to
 * it. When the object is built from JSON, parseField turns the exercises array into
 * PlanWorkoutExerciseObject instances held in memory. The constructor then queues each of them for
 * a background save through SingleDBManager. exercises() reads stored exercise rows back from the
 * database by plan_workout_id in sort_order order, while getExercises returns only the list kept
 * from parsing.
 */
package com.jallafen.android.common.objects.plans;

import com.activeandroid.annotation.Column;
import com.activeandroid.manager.SingleDBManager;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.objects.AppObject;
import com.fuzz.android.parser.FieldParsible;
import com.fuzz.android.parser.Setter;
import com.fuzz.android.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class PlanWorkoutObject extends AppObject implements FieldParsible {

    /**
     * Filled through parseField's setter while JSON is parsed; it stays null for an object made
     * with the no-argument constructor.
     */
    private List<PlanWorkoutExerciseObject> exercises;

    public List<PlanWorkoutExerciseObject> exercises() {
        return getManyFromFieldWithSort(PlanWorkoutExerciseObject.class, getUId(), "plan_workout_id",
                                        "sort_order ASC");
    }

    @SuppressWarnings("unused")
    public PlanWorkoutObject(JSONObject jsonObject) {
        super(jsonObject);

        // The list was set while super(jsonObject) parsed the JSON; the null check covers input
        // with no exercises array.
        if (exercises != null) {
            for (PlanWorkoutExerciseObject exerciseObject : exercises)
                SingleDBManager.getSharedInstance().addInBackground(exerciseObject);
        }
    }

    @SuppressWarnings("unused")
    public PlanWorkoutObject() {
        super();
    }

    /**
     * Keeps one row per plan workout: a plan opened again replaces the stored one.
     */
    @Override
    public Long save() {
        return saveReplacingUid();
    }

    /** getters **/

    public List<PlanWorkoutExerciseObject> getExercises() {
        return exercises;
    }

    public int getGroup_id() {
        return group_id;
    }

    public int getWorkout_plan_id() {
        return workout_plan_id;
    }

    public String getWorkout_description() {
        return workout_description;
    }

    public int getSort_order() {
        return sort_order;
    }

    @Override
    public String getName() {
        // Falls back to a numbered label when no name is set, so sort_order 3 gives "Workout #3".
        if (StringUtils.stringNullOrEmpty(name))
            return "Workout #" + sort_order;
        else
            return name;
    }

    @Override
    public boolean parseField(String s, Setter setter, Object o) {

        boolean ret = false;

        if (s.equalsIgnoreCase("exercises")) {
            JSONArray exercisesJson = (JSONArray) o;

            List<PlanWorkoutExerciseObject> exercisesList = new ArrayList<>();
            // Each element is built on its own, and one that throws is logged and skipped, so the
            // rest still load and reach the setter.
            for (int i = 0; i < exercisesJson.size(); i++) {
                try {
                    exercisesList.add(new PlanWorkoutExerciseObject(exercisesJson.getJSONObject(i)));
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }

            setter.set(exercisesList);
            ret = true;
        }

        return ret;
    }

    @Column
    private int workout_plan_id;

    @Column
    private int group_id;

    @Column
    private String workout_description;

    @Column
    private int sort_order;

}
