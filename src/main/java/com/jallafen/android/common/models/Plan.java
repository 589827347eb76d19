package com.jallafen.android.common.models;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Model for one workout plan, with its workouts in server order (the order the schedule rotates
 * through).
 */
public class Plan
{
    protected List<PlanWorkout> workouts;
    public List<PlanWorkout> getWorkouts() { return workouts; }

    public Plan(JSONObject dict) {
        workouts = new ArrayList<PlanWorkout>();

        if (dict.getJSONArray("workouts") != null) {
            JSONArray list = dict.getJSONArray("workouts");
            for (int i = 0; i < list.size(); i++) {
                workouts.add(new PlanWorkout(list.getJSONObject(i)));
            }
        }
    }
}
