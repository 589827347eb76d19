package com.jallafen.android.common.models;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.Map;

/**
 * An exercise a plan exercise may be swapped for, built from one entry of the plan exercise's
 * alternate_exercises.
 */
public class AltExercise implements Serializable {

    protected Long exerciseId;
    protected String name;

    public AltExercise(Map data) {
        exerciseId = 0L;
        name = "";

        JSONObject dict = new JSONObject(data);

        if (dict.getLong("exercise_id") != null) {
            exerciseId = dict.getLong("exercise_id");
        }

        if (dict.getString("name") != null) {
            name = dict.getString("name");
        }
    }
}
