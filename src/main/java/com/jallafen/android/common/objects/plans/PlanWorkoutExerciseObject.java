/*
 * Holds one exercise entry of a plan workout as a stored row. Targets are kept as text: sets and
 * reps as comma-separated strings, rep-max percentages joined into one string, and alternates as a
 * list of maps. parseField changes how a few JSON keys are stored: it turns the percentage array
 * into text and writes sets_string and reps_string into sets and reps. The list getters split that
 * text back out per set and cache the arrays on first use. getReps and getSetsMax then pick a
 * single number from a set entry or from a range such as 8-12.
 */
package com.jallafen.android.common.objects.plans;

import com.activeandroid.annotation.Column;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.models.AltExercise;
import com.jallafen.android.common.objects.AppObject;
import com.fuzz.android.parser.FieldParsible;
import com.fuzz.android.parser.Setter;
import com.fuzz.android.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class PlanWorkoutExerciseObject extends AppObject implements FieldParsible {

    @SuppressWarnings("unused")
    public PlanWorkoutExerciseObject(JSONObject jsonObject) {
        super(jsonObject);
    }

    @SuppressWarnings("unused")
    public PlanWorkoutExerciseObject() {
        super();
    }

    /**
     * Keeps one row per plan exercise: a plan opened again replaces the stored one.
     */
    @Override
    public Long save() {
        return saveReplacingUid();
    }

    // Reps split on commas, built lazily
    private String[] mRepsList;

    @SuppressWarnings("unused")
    public String[] getRepsList() {
        // Split once on the first call and reused after that. Null or empty reps gives an empty
        // array rather than the one-element array that "".split(",") would produce.
        if (mRepsList == null) {
            if (StringUtils.stringNotNullOrEmpty(reps))
                mRepsList = reps.split(",");
            else
                mRepsList = new String[]{};
        }
        return mRepsList;
    }

    /**
     * Cache of rep_max_percentages as numbers, filled by getRepsMaxList on its first call.
     */
    private Double[] mRepsMaxList;

    @SuppressWarnings("unused")
    public Double[] getRepsMaxList() {
        if (mRepsMaxList == null) {
            // Each comma-separated entry is parsed on its own, and an entry that is not a number
            // becomes 0.0, so the array keeps one slot per entry; "70,x,80" gives 70.0, 0.0, 80.0.
            if (StringUtils.stringNotNullOrEmpty(rep_max_percentages)) {
                String[] vals = rep_max_percentages.split(",");
                mRepsMaxList = new Double[vals.length];
                for (int i = 0; i < vals.length; i++) {
                    try {
                        mRepsMaxList[i] = Double.valueOf(vals[i]);
                    }
                    catch (NumberFormatException nfe) {
                        mRepsMaxList[i] = 0.0;
                    }
                }
            }
            else
                mRepsMaxList = new Double[]{};
        }
        return mRepsMaxList;
    }

    @SuppressWarnings("unused")
    public int getTime() {
        return time;
    }

    @SuppressWarnings("unused")
    public double getDistance() {
        return distance;
    }

    @SuppressWarnings("unused")
    public long getExercise_id() {
        return exercise_id;
    }

    @SuppressWarnings("unused")
    public int getHours() {
        return hours;
    }

    @SuppressWarnings("unused")
    public int getMinutes() {
        return minutes;
    }

    @SuppressWarnings("unused")
    public int getSeconds() {
        return seconds;
    }

    @SuppressWarnings("unused")
    public double getRest_interval() {
        return rest_interval;
    }

    @SuppressWarnings("unused")
    public boolean isIs_series() {
        return is_series;
    }

    @SuppressWarnings("unused")
    public String getSets() {
        return sets;
    }

    @SuppressWarnings("unused")
    public String getReps() {
        return reps;
    }

    @SuppressWarnings("unused")
    public long getPlan_workout_id() {
        return plan_workout_id;
    }

    @SuppressWarnings("unused")
    public long getRep_max_exercise_id() {
        return rep_max_exercise_id;
    }

    @SuppressWarnings("unused")
    public String getRep_max_count() {
        return rep_max_count;
    }

    @SuppressWarnings("unused")
    public String getRep_max_percentages() {
        return rep_max_percentages;
    }

    @SuppressWarnings("unused")
    public double getWeight() {
        return weight;
    }

    @SuppressWarnings("unused")
    public String getNotes() {
        return notes;
    }

    /**
     * Wraps each stored map in a new AltExercise on every call; a null list gives an empty result
     * rather than null.
     */
    public List<AltExercise> getAlternateExercises() {
        List<AltExercise> list = new ArrayList<>();
        if (alternate_exercises != null) {
            for (Map mapObj : alternate_exercises) {
                list.add(new AltExercise(mapObj));
            }
        }
        return list;
    }

    /**
     * Returns true for keys handled here. The plain sets and reps keys are claimed without
     * assigning anything, and only when the field already holds text, such as a value taken from
     * sets_string or reps_string. Otherwise they, like all other keys, fall through to false.
     */
    @Override
    public boolean parseField(String s, Setter setter, Object o) {

        // A JSON array such as [70, 75, 80] is joined into the text "70,75,80", the form
        // getRepsMaxList splits; an empty array leaves an empty string.
        if (s.equals("rep_max_percentages")) {
            JSONArray vals = (JSONArray) o;
            rep_max_percentages = "";
            for (int i = 0; i < vals.size(); i++) {
                rep_max_percentages += vals.getString(i);
                if (i < vals.size() - 1)
                    rep_max_percentages += ",";
            }
            return true;
        }
        else if (s.equals("sets_string")) {
            sets = (String) o;
            return true;
        }
        else if (s.equals("reps_string")) {
            reps = (String) o;
            return true;
        }
        else if (s.equals("sets") && StringUtils.stringNotNullOrEmpty(sets))
            return true;
        else if (s.equals("reps") && StringUtils.stringNotNullOrEmpty(reps))
            return true;

        return false;

    }

    @SuppressWarnings("unused")
    @Column
    private int time;

    @SuppressWarnings("unused")
    @Column
    private double distance;

    @SuppressWarnings("unused")
    @Column
    private long exercise_id;

    @SuppressWarnings("unused")
    @Column
    private int hours;

    @SuppressWarnings("unused")
    @Column
    private int minutes;

    @SuppressWarnings("unused")
    @Column
    private int seconds;

    @SuppressWarnings("unused")
    @Column
    private double rest_interval;

    @SuppressWarnings("unused")
    @Column
    private boolean is_series;

    @SuppressWarnings("unused")
    @Column
    private String sets;

    /**
     * Not a column; parseField puts the sets_string key's value into sets instead of here.
     */
    @SuppressWarnings("unused")
    private String sets_string;

    @SuppressWarnings("unused")
    @Column
    private String reps;

    /**
     * Not a column; parseField puts the reps_string key's value into reps.
     */
    @SuppressWarnings("unused")
    private String reps_string;

    @SuppressWarnings("unused")
    @Column
    private long plan_workout_id;

    @SuppressWarnings("unused")
    @Column
    private long rep_max_exercise_id;

    @SuppressWarnings("unused")
    @Column
    private String rep_max_count;

    @SuppressWarnings("unused")
    @Column
    private String rep_max_percentages;

    @SuppressWarnings("unused")
    @Column
    private double weight;

    @SuppressWarnings("unused")
    @Column
    private String notes;

    @SuppressWarnings("unused")
    @Column
    private int sort_order;

    /**
     * Alternate exercises kept as raw maps; getAlternateExercises turns each one into an
     * AltExercise.
     */
    @Column
    private ArrayList<Map> alternate_exercises;

    /** Item Operations **/
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // After the superclass check, compares the same fields that hashCode mixes in; notes,
        // weight, the rep-max fields and the alternates affect neither method.
        if (!super.equals(o)) return false;
        PlanWorkoutExerciseObject that = (PlanWorkoutExerciseObject) o;
        if (distance != that.distance) return false;
        if (exercise_id != that.exercise_id) return false;
        if (hours != that.hours) return false;
        if (is_series != that.is_series) return false;
        if (minutes != that.minutes) return false;
        if (plan_workout_id != that.plan_workout_id) return false;
        if (rest_interval != that.rest_interval) return false;
        if (seconds != that.seconds) return false;
        if (sort_order != that.sort_order) return false;
        if (time != that.time) return false;
        if (reps != null ? !reps.equals(that.reps) : that.reps != null) return false;
        if (sets != null ? !sets.equals(that.sets) : that.sets != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + time;
        // The double is added to the running total and the sum is cast to int, so the fraction
        // drops: 31 * 0 + 2.7 becomes 2.
        result = (int) (31 * result + distance);
        result = 31 * result + (int) (exercise_id ^ (exercise_id >>> 32));
        result = 31 * result + hours;
        result = 31 * result + minutes;
        result = 31 * result + seconds;
        result = (int) (31 * result + rest_interval);
        result = 31 * result + (is_series ? 1 : 0);
        result = 31 * result + (sets != null ? sets.hashCode() : 0);
        result = 31 * result + (reps != null ? reps.hashCode() : 0);
        result = 31 * result + (int) (plan_workout_id ^ (plan_workout_id >>> 32));
        result = 31 * result + sort_order;
        return result;
    }

    /**
     * Returns the rep count for a zero-based set index, reusing the last entry when the index runs
     * past the list and taking the upper end of a range. With reps "10,8-12", set 0 gives 10 and
     * set 5 gives 12; an empty list or unparseable text gives 0.
     */
    public int getReps(int set) {
        String[] reps = getRepsList();
        if (reps.length < 1) return 0;
        String rep = (reps.length <= set) ? reps[reps.length-1] : reps[set];
        if (StringUtils.stringNotNullOrEmpty(rep) && rep.contains("-")) {
            String[] repList = rep.split("-");
            rep = repList[repList.length-1];
        }
        try {
            return Integer.valueOf(rep);
        }
        catch (Exception e) {
            return 0;
        }
    }

    /**
     * Returns the upper bound of sets: "3-5" gives 5 and "4" gives 4. Null or empty sets counts as
     * 0, and text that is not a whole number makes Integer.valueOf throw NumberFormatException.
     */
    public int getSetsMax() {
        String setValue = StringUtils.stringNotNullOrEmpty(sets) ? sets : "0";
        if (setValue.contains("-")) setValue = setValue.split("-")[1];
        return Integer.valueOf(setValue);
    }

    // Builds a list of countString entries from the comma-separated listString,
    // using the first value wherever the list runs out: count 3 with "A,B"
    // gives A, B, A
    public static List<String> buildList(String countString, String listString) {
        // A missing count yields an empty list, and a missing list makes every entry "0": count
        // "2" with a null list gives 0, 0. A count that is not a whole number makes parseInt
        // throw.
        if (countString == null || countString.length() == 0) countString = "0";
        if (listString == null || listString.length() == 0) listString = "0";

        Integer count = Integer.parseInt(countString);
        List<String> splitValues = Arrays.asList(listString.split(","));

        List<String> list = new ArrayList<>();

        String stringAddedToList = "";

        for (int i = 0; i < count; i++) {
            int index = (i >= splitValues.size()) ? 0 : i;

            stringAddedToList = splitValues.get(index);

            list.add(stringAddedToList);

        }

        return list;
    }


}
