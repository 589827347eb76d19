/*
 * Carries the result of a sync request: lists of ids per category, flags for user and workout-plan
 * changes, and a last-modified value. The JSON constructor fills the fields with FastJSONParser
 * and keeps the source JSON for toString to print. An object from the no-argument constructor has
 * no JSON, so toString falls back to Object's default string.
 */
package com.jallafen.android.common.objects.sync;

import com.alibaba.fastjson.JSONObject;
import com.fuzz.android.fastparser.FastJSONParser;

import java.io.Serializable;
import java.util.ArrayList;

@SuppressWarnings("unused")
public class SyncResponseObject implements Serializable {

    private ArrayList<Integer> exercises;
    private ArrayList<Integer> plans;
    private ArrayList<Integer> badges;
    private ArrayList<Integer> workouts;
    private ArrayList<Integer> favorite_exercises;
    private ArrayList<Integer> favorite_workouts;
    private boolean user;
    private long user_plan;
    private boolean workout_plan_updated;
    private long workout_plan_id;

    private long last_modified;

    public SyncResponseObject() {
        // default constructor
    }

    public SyncResponseObject(JSONObject json) {
        new FastJSONParser<SyncResponseObject>().parse(this, json);

        mJson = json;
    }

    private JSONObject mJson;

    public long getLast_modified() {
        return last_modified;
    }

    public ArrayList<Integer> getPlans() {
        return plans;
    }

    public ArrayList<Integer> getBadges() {
        return badges;
    }

    public ArrayList<Integer> getWorkouts() {
        return workouts;
    }

    public boolean isUser() {
        return user;
    }

    public long getUser_plan() {
        return user_plan;
    }

    public ArrayList<Integer> getFavoriteWorkouts() {
        return favorite_workouts;
    }

    public ArrayList<Integer> getFavoriteExercises() {
        return favorite_exercises;
    }
    /**
     * Boxes the primitive field, so the result is never null.
     */
    public Boolean getWorkoutPlanUpdated() { return workout_plan_updated; }
    public long getWorkoutPlanId() { return workout_plan_id; }

    @Override
    public String toString() {
        if (mJson != null)
            return mJson.toString();
        else
            return super.toString();
    }
}
