package com.jallafen.android.common.models;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.services.UrlDiskCache;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.jdeferred.Deferred;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

/**
 * Model for one exercise. Its fields ("reps", "weight", "time", "distance") say what a set of it
 * records; its level and average rep time feed the point and calorie strategies.
 */
public class Exercise implements Serializable
{
	protected Long exerciseId;
	protected Long level;

	/** Seconds one rep takes */
	protected Integer averageRepTime;

	protected String name;
	protected String otherNames;
	protected String thumbnail;

	protected ArrayList<String> fields;

	public Exercise(JSONObject data)
	{
		// Instantiate our defaults
		exerciseId = (long) 0;
		level = (long) 0;
		averageRepTime = 0;

		name = "";
		otherNames = "";
		thumbnail = "";

		fields = new ArrayList<String>();

		// Populate defaults
		if(data.getLong("id") != null) this.exerciseId = data.getLong("id");
		if(data.getLong("level") != null) this.level = data.getLong("level");
		if(data.getInteger("average_rep_time") != null) this.averageRepTime = data.getInteger("average_rep_time");

		if(data.getString("name") != null) this.name = data.getString("name");
		if(data.getString("other_names") != null) this.otherNames = data.getString("other_names");
		if(data.getString("thumbnail") != null) this.thumbnail = data.getString("thumbnail");

		if(data.getJSONArray("fields") != null)
		{
			JSONArray arr = data.getJSONArray("fields");
			for(int i = 0; i < arr.size(); i ++)
			{
				fields.add(arr.getString(i));
			}
		}
	}

	public Long getExerciseId()			{ return exerciseId; }
	public Long getLevel()				{ return level; }
	public Integer getAverageRepTime()	{ return averageRepTime; }

	public String getName()				{ return name; }
	public String getOtherNames()		{ return otherNames; }
	public String getThumbnail()		{ return thumbnail; }

	public ArrayList<String> getFields()	{ return fields; }

	private static String showUrl(Object exerciseId)
	{
		return Application.getInstance().getString(R.string.api_base_url) + "/exercises/" + exerciseId;
	}

	/**
	 * One exercise by id (or slug). Resolves the response with the parsed Exercise as its result.
	 */
	public static Promise show(final Object exerciseId, Map<String, Object> parameters, Api.HTTPCachePolicy cachePolicy)
	{
		final Deferred deferred = new DeferredObject<Api.ApiResponse, String, String>();

		if(parameters == null)
			parameters = new HashMap<String, Object>();

		Api.getInstance().get(showUrl(exerciseId), parameters, cachePolicy, new Api.ApiResolvedCallback()
		{
			@Override
			public void onResolved(Throwable exception, Api.ApiResponse response)
			{
				if(exception != null)
				{
					deferred.reject(exception);
				}
				else
				{
					JSONObject obj = (JSONObject)response.getJson();
					response.setResult(new Exercise(obj));

					deferred.resolve(response);
				}
			}
		});

		return deferred.promise();
	}

	/**
	 * The exercise as last fetched by show, or null when it has not been fetched yet. Nothing is
	 * requested.
	 */
	public static Exercise getCachedExercise(Long exerciseId)
	{
		JSONObject obj = (JSONObject)UrlDiskCache.getInstance().getJson(showUrl(exerciseId));
		return (obj != null) ? new Exercise(obj) : null;
	}
}
