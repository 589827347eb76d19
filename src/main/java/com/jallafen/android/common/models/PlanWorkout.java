package com.jallafen.android.common.models;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Model for one workout of a plan, with its blocks in server order.
 */
public class PlanWorkout
{
    protected Long planWorkoutId;
    public Long getPlanWorkoutId() { return planWorkoutId; }

    protected Long planId;
    public Long getPlanId() { return planId; }

    protected String name;
    public String getName() { return name; }

    protected List<PlanWorkoutBlock> blocks;
    public List<PlanWorkoutBlock> getBlocks() { return blocks; }

    /**
     * Missing keys leave id 0, an empty name and no blocks. dict must not be null.
     */
    public PlanWorkout(JSONObject dict) {
        planWorkoutId = 0L;
        planId = 0L;
        name = "";
        blocks = new ArrayList<PlanWorkoutBlock>();

        if (dict.getLong("id") != null) {
            planWorkoutId = dict.getLong("id");
        }

        if (dict.getLong("workout_plan_id") != null) {
            planId = dict.getLong("workout_plan_id");
        }

        if (dict.getString("name") != null) {
            name = dict.getString("name");
        }

        if (dict.getJSONArray("blocks") != null) {
            JSONArray list = dict.getJSONArray("blocks");
            for (int i = 0; i < list.size(); i++) {
                blocks.add(new PlanWorkoutBlock(list.getJSONObject(i)));
            }
        }
    }
}
