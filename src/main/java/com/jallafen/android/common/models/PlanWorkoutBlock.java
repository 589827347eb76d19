package com.jallafen.android.common.models;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.objects.plans.PlanWorkoutExerciseObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One block of a plan workout: its type and summary (both empty for a plain block) and the plan
 * exercises it prescribes. The exercises are parsed only, not stored.
 */
public class PlanWorkoutBlock
{
    protected String blockType;
    public String getBlockType() { return blockType; }

    protected String summary;
    public String getSummary() { return summary; }

    protected List<PlanWorkoutExerciseObject> exercises;
    public List<PlanWorkoutExerciseObject> getExercises() { return exercises; }

    public PlanWorkoutBlock(JSONObject dict) {
        blockType = "";
        summary = "";
        exercises = new ArrayList<PlanWorkoutExerciseObject>();

        if (dict.getString("block_type") != null) {
            blockType = dict.getString("block_type");
        }

        if (dict.getString("summary") != null) {
            summary = dict.getString("summary");
        }

        if (dict.getJSONArray("exercises") != null) {
            JSONArray list = dict.getJSONArray("exercises");
            for (int i = 0; i < list.size(); i++) {
                exercises.add(new PlanWorkoutExerciseObject(list.getJSONObject(i)));
            }
        }
    }
}
