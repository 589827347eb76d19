/*
 * Parses one logged workout from a JSON dictionary into totals, plan ids, notes, buddy ids and
 * nested blocks, and fetches the current user's workouts. Each field starts at a default and is
 * overwritten only when its key holds a value, so a partial dictionary still gives a usable
 * object. index builds the /workouts URL, asks Api for it under the given cache policy and
 * resolves a promise with the response, its result set to the parsed list.
 */
package com.jallafen.android.common.models;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.services.Api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdeferred.Deferred;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;

/**
 * Model for one logged workout, with the keys the workout submission sends back.
 */
public class UserWorkout implements Serializable
{
	protected Long userWorkoutId;
	/**
	 * Both plan ids stay 0 when their keys are missing.
	 */
	protected Long workoutPlanId;
	protected Long planWorkoutId;
	protected Long totalTime;
	protected Long totalCalories;
	protected Long totalPoints;
	protected Long gymId;
	protected Long mood;

	/**
	 * Kept as Double because distance and weight may be fractional; missing values stay 0.0.
	 */
	protected Double totalDistance;
	protected Double totalWeight;

	protected String name;
	protected String notes;

	protected Boolean favorite;

	protected LocalDate workoutDate;

	/**
	 * User ids from the "buddys" array, in server order.
	 */
	protected ArrayList<Long> buddys;
	protected List<UserWorkoutBlock> blocks;

	/**
	 * data must not be null; nested blocks are parsed here too, so one call builds the whole tree.
	 */
	public UserWorkout(JSONObject data)
	{
		// Instantiate our defaults
		userWorkoutId = (long) 0;
		workoutPlanId = (long) 0;
		planWorkoutId = (long) 0;
		totalTime = (long) 0;
		totalCalories = (long) 0;
		totalPoints = (long) 0;
		// A workout without a gym or a mood keeps -1, which the workout form sends as null.
		gymId = (long) -1;
		mood = (long) -1;

		totalDistance = 0.0;
		totalWeight = 0.0;

		name = "";
		notes = "";

		favorite = false;

		// Instant 0 read in UTC marks a workout whose date was not sent.
		workoutDate = new LocalDate(0, DateTimeZone.UTC);

		buddys = new ArrayList<Long>();
		blocks = new ArrayList<UserWorkoutBlock>();

		// Populate defaults
		if(data.getLong("id") != null) this.userWorkoutId = data.getLong("id");
		if(data.getLong("workout_plan_id") != null) this.workoutPlanId = data.getLong("workout_plan_id");
		if(data.getLong("plan_workout_id") != null) this.planWorkoutId = data.getLong("plan_workout_id");
		if(data.getLong("total_workout_time") != null) this.totalTime = data.getLong("total_workout_time");
		if(data.getLong("total_calories") != null) this.totalCalories = data.getLong("total_calories");
		if(data.getLong("total_points") != null) this.totalPoints = data.getLong("total_points");
		if(data.getLong("gym_id") != null) this.gymId = data.getLong("gym_id");
		if(data.getLong("mood") != null) this.mood = data.getLong("mood");

		// fastjson's getDouble also accepts integer JSON numbers, so a weight sent as 135 reads as
		// 135.0.
		if(data.getDouble("total_distance") != null) this.totalDistance = data.getDouble("total_distance");
		if(data.getDouble("total_weight") != null) this.totalWeight = data.getDouble("total_weight");

		if(data.getString("name") != null) this.name = data.getString("name");
		if(data.getString("notes") != null) this.notes = data.getString("notes");

		if(data.getBoolean("favorite") != null) this.favorite = data.getBoolean("favorite");

		// The date is sent as seconds at UTC midnight of the day, so it is read back in UTC.
		if(data.getLong("workout_date") != null)
			this.workoutDate = new LocalDate(data.getLong("workout_date") * 1000, DateTimeZone.UTC);

		if(data.getJSONArray("buddys") != null)
		{
			JSONArray arr = data.getJSONArray("buddys");
			for(int i = 0; i < arr.size(); i ++)
			{
				buddys.add(arr.getLong(i));
			}
		}

		if(data.getJSONArray("blocks") != null)
		{
			JSONArray arr = data.getJSONArray("blocks");
			for(int i = 0; i < arr.size(); i ++)
			{
				// Each block parses its own exercises, so block and exercise order follow the
				// server's arrays.
				blocks.add(new UserWorkoutBlock(arr.getJSONObject(i)));
			}
		}
	}

	public Long getUserWorkoutId()		{ return userWorkoutId; }
	public Long getWorkoutPlanId()		{ return workoutPlanId; }
	public Long getPlanWorkoutId()		{ return planWorkoutId; }
	/** Seconds */
	public Long getTotalTime()			{ return totalTime; }
	public Long getTotalCalories()		{ return totalCalories; }
	public Long getTotalPoints()		{ return totalPoints; }
	public Long getGymId()				{ return gymId; }
	public Long getMood()				{ return mood; }

	public Double getTotalDistance()	{ return totalDistance; }
	public Double getTotalWeight()		{ return totalWeight; }

	public String getName()				{ return name; }
	public String getNotes()			{ return notes; }

	public Boolean getFavorite()		{ return favorite; }

	public LocalDate getWorkoutDate()	{ return workoutDate; }

	/**
	 * The getters hand out the stored objects themselves; adding to getBuddys() or getBlocks()
	 * changes this workout.
	 */
	public ArrayList<Long> getBuddys()	{ return buddys; }
	public List<UserWorkoutBlock> getBlocks() { return blocks; }

	/**
	 * The current user's workouts for the given query (e.g. start_date / end_date in unix seconds,
	 * or per). Resolves the response with the list of UserWorkouts as its result.
	 */
	public static Promise index(Map parameters, Api.HTTPCachePolicy cachePolicy)
	{
		final Deferred deferred = new DeferredObject<Api.ApiResponse, String, String>();

		// A null map becomes an empty one, so the request is made with no query.
		if(parameters == null)
			parameters = new HashMap<String, Object>();

		String url = Application.getInstance().getString(R.string.api_base_url);
		url += "/workouts";

		Api.getInstance().get(url, parameters, cachePolicy, new Api.ApiResolvedCallback()
		{
			@Override
			public void onResolved(Throwable exception, Api.ApiResponse response)
			{
				if(exception != null)
				{
					// The exception from Api is passed to the promise's fail handlers unchanged.
					deferred.reject(exception);
				}
				else
				{
					// The body is cast to a JSONArray, so the endpoint must answer with a JSON
					// list.
					JSONArray arr = (JSONArray)response.getJson();
					response.setResult(Api.jsonArrayToList(arr, UserWorkout.class));

					deferred.resolve(response);
				}
			}
		});

		// Returned before the request completes; callers attach done and fail handlers to receive
		// the response or the exception.
		return deferred.promise();
	}
}
