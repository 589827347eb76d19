/*
 * Builds one exercise entry of a workout block from a JSON object. Each field starts at a zero,
 * empty or epoch default and is overwritten only when its key is present. Every parsed set is
 * handed this exercise's list of field names, which the rep count relies on. The summary methods
 * turn the sets and totals into short display strings.
 */
package com.jallafen.android.common.models;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fuzz.android.util.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class UserWorkoutBlockExercise implements Serializable
{
	protected Long exerciseId;
	protected Long totalCalories;
	protected Long totalPoints;
	protected Long totalReps;
	protected Long totalTime;
	protected Long totalWeight;
	protected Long rest;

	protected String name;
	protected String notes;
	protected ArrayList<String> fields;
	
	protected ArrayList<UserWorkoutBlockExerciseSet> sets;
	
	protected DateTime createdAt;
	protected DateTime updatedAt;
	
	public UserWorkoutBlockExercise(JSONObject data)
	{
		// Instantiate our defaults
		exerciseId = (long) 0;
		totalCalories = (long) 0;
		totalPoints = (long) 0;
		totalReps = (long) 0;
		totalTime = (long) 0;
		totalWeight = (long) 0;
		rest = (long) 0;
		
		name = "";
		notes = "";
		fields = new ArrayList<String>();
		
		sets = new ArrayList<UserWorkoutBlockExerciseSet>();
		
		createdAt = new DateTime(0);
    	updatedAt = new DateTime(0);
		
		// Populate defaults
		if(data.getLong("exercise_id") != null) this.exerciseId = data.getLong("exercise_id");
		if(data.getLong("total_calories") != null) this.totalCalories = data.getLong("total_calories");
		if(data.getLong("total_points") != null) this.totalPoints = data.getLong("total_points");
		if(data.getLong("total_reps") != null) this.totalReps = data.getLong("total_reps");
		if(data.getLong("total_time") != null) this.totalTime = data.getLong("total_time");
		if(data.getLong("total_weight") != null) this.totalWeight = data.getLong("total_weight");
		if(data.getLong("rest") != null) this.rest = data.getLong("rest");

		if(data.getString("name") != null) this.name = data.getString("name");
		if(data.getString("notes") != null) this.notes = data.getString("notes");
		
		// Fill in the fields that this exercise uses
		if(data.get("fields") != null)
		{
			JSONArray fieldsArr = data.getJSONArray("fields");
			for(int i = 0; i < fieldsArr.size(); i ++)
			{
				String field = fieldsArr.getString(i);
				fields.add(field);
			}
		}
		
		// Load up our sets if we can
		if(data.get("workout_exercise_sets") != null)
		{
			JSONArray setsArr = data.getJSONArray("workout_exercise_sets");
			for(int i = 0; i < setsArr.size(); i ++)
			{
				JSONObject setData = setsArr.getJSONObject(i);
				UserWorkoutBlockExerciseSet set = new UserWorkoutBlockExerciseSet(setData);
				// Sets come from JSON without their own field list. This call gives each one the
				// exercise's field names, which totalNumberOfReps checks later.
				set.setFields(fields);
				sets.add(set);
			}
		}

		// There are 2 possible timestamps in this object, try and parse them all
		Long tsSeconds = null;
		if(data.getLong("created_at") != null)
		{
			tsSeconds = data.getLong("created_at");
			if(tsSeconds != null)
				this.createdAt = new DateTime(tsSeconds * 1000);
		}
		
		if(data.getLong("updated_at") != null)
		{
			tsSeconds = data.getLong("updated_at");
			if(tsSeconds != null)
				this.updatedAt = new DateTime(tsSeconds * 1000);
		}
	}
	
	// Getters
	public Long getExerciseId()		{	return exerciseId; }
	public Long getTotalCalories() 	{	return totalCalories; }
	public Long getTotalPoints() 	{	return totalPoints; }
	public Long getTotalReps() 		{	return totalReps; }
	public Long getTotalTime() 	{	return totalTime; }
	public Long getTotalWeight() 	{	return totalWeight; }
	public Long getRest() 			{	return rest; }
	
	public String getName()			{ 	return name; }
	public String getNotes()		{ 	return notes; }
	
	public ArrayList<String>	 			getFields() 	{ 	return fields; }
	public ArrayList<UserWorkoutBlockExerciseSet> 	getSets()		{ 	return sets; }
	
	public DateTime getCreatedAt() 			{ 	return createdAt; }
	public DateTime getUpdatedAt() 			{ 	return updatedAt; }
	
	public Integer totalNumberOfSets()
	{
		return sets.size();
	}
	
	/**
	 * Adds reps only from sets whose field list contains "reps". For example, two such sets with
	 * 10 and 8 reps give 18. A set without that field adds nothing, and no sets gives 0.
	 */
	public Integer totalNumberOfReps()
	{
		Integer result = 0;
		for(UserWorkoutBlockExerciseSet set : sets)
		{
			if(set.fields.contains("reps"))
			{
	    		result += set.reps.intValue();
			}
		}
		
		return result;
	}
	
	/**
	 * Uses the singular only for exactly one set, as in "1 set: a" or "3 sets: a, b, c". With no
	 * sets the result is "0 sets: " with nothing after the colon.
	 */
	public String exerciseSummary()
	{
		String summary = (sets.size() == 1) ? "set" : "sets";
		summary = sets.size() + " " + summary + ": ";
		
		List<String> parts = new ArrayList<String>();
		for(UserWorkoutBlockExerciseSet set : sets)
		{
			parts.add(set.setSummary());
		}
		
		summary += StringUtils.join(parts, ", ");
		
		return summary;
	}
	
	public String pointsSummary()
	{
		// Only a total of exactly 1 takes the singular, so 1 gives "1 pt" and 0 or 5 give "0 pts"
		// and "5 pts".
		String summary = (totalPoints == 1) ? "pt" : "pts";

		String pointsString = "" + totalPoints;
		if(pointsString.length() <= 0)
			pointsString = "0";
		
		return pointsString + " " + summary;
	}
	
	public String caloriesSummary()
	{
		// Follows the same rule as pointsSummary, so 1 gives "1 cal" and 250 gives "250 cals".
		String summary = (totalCalories == 1) ? "cal" : "cals";
		
		String caloriesString = "" + totalCalories;
		if(caloriesString.length() <= 0)
			caloriesString = "0";
		
		return caloriesString + " " + summary;
	}
}
