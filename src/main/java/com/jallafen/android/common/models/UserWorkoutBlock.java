package com.jallafen.android.common.models;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One block of a logged workout. A block with a type or a summary (a superset, a circuit) is a
 * special block; a plain block has neither.
 */
public class UserWorkoutBlock implements Serializable
{
	protected String blockType;
	protected String summary;
	protected List<UserWorkoutBlockExercise> exercises;

	public UserWorkoutBlock(JSONObject data)
	{
		// Instantiate our defaults
		blockType = "";
		summary = "";
		exercises = new ArrayList<UserWorkoutBlockExercise>();

		// Populate defaults
		if(data.getString("block_type") != null) this.blockType = data.getString("block_type");
		if(data.getString("summary") != null) this.summary = data.getString("summary");

		// The block's exercises, in server order
		if(data.getJSONArray("workout_exercises") != null)
		{
			JSONArray arr = data.getJSONArray("workout_exercises");
			for(int i = 0; i < arr.size(); i ++)
			{
				exercises.add(new UserWorkoutBlockExercise(arr.getJSONObject(i)));
			}
		}
	}

	public String getBlockType()							{ return blockType; }
	public String getSummary()								{ return summary; }
	public List<UserWorkoutBlockExercise> getExercises()	{ return exercises; }
}
