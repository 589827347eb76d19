package com.jallafen.android.common.models;

import com.alibaba.fastjson.JSONObject;
import com.fuzz.android.util.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One logged set of a block exercise. Which of its values count is told by the exercise's fields,
 * handed in through setFields.
 */
public class UserWorkoutBlockExerciseSet implements Serializable
{
	protected Long reps;
	protected Double weight;
	protected Double time;
	protected Double distance;

	protected ArrayList<String> fields;

	public UserWorkoutBlockExerciseSet(JSONObject data)
	{
		// Instantiate our defaults
		reps = (long) 0;
		weight = 0.0;
		time = 0.0;
		distance = 0.0;
		fields = new ArrayList<String>();

		// Populate defaults
		if(data.getLong("reps") != null) this.reps = data.getLong("reps");
		if(data.getDouble("weight") != null) this.weight = data.getDouble("weight");
		if(data.getDouble("time") != null) this.time = data.getDouble("time");
		if(data.getDouble("distance") != null) this.distance = data.getDouble("distance");
	}

	public void setFields(ArrayList<String> fields) { this.fields = fields; }

	public Long getReps()				{ return reps; }
	public Double getWeight()			{ return weight; }
	public Double getTime()				{ return time; }
	public Double getDistance()			{ return distance; }

	public String setSummary()
	{
		return summaryFor(fields, reps, weight, time, distance);
	}

	/**
	 * The values of the given fields in field order, joined by " x ". Fields [reps, weight] with
	 * 10 reps and 135 lbs give "10 reps x 135 lbs". Weight is in pounds, time in seconds and
	 * distance in feet, as the point and calorie strategies count them.
	 */
	public static String summaryFor(List<String> fields, Number reps, Number weight, Number time, Number distance)
	{
		List<String> parts = new ArrayList<String>();
		for(String field : fields)
		{
			if(field.equals("reps"))
				parts.add(reps.longValue() + (reps.longValue() == 1 ? " rep" : " reps"));
			else if(field.equals("weight"))
				parts.add(number(weight) + " lbs");
			else if(field.equals("time"))
				parts.add(number(time) + " secs");
			else if(field.equals("distance"))
				parts.add(number(distance) + " ft");
		}

		return StringUtils.join(parts, " x ");
	}

	// Whole values lose their ".0": 135.0 gives "135", 62.5 stays "62.5".
	private static String number(Number value)
	{
		double d = value.doubleValue();
		return (d == Math.floor(d)) ? String.valueOf((long) d) : String.valueOf(d);
	}
}
