package com.jallafen.android.common.models;

import android.content.Context;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.crashlytics.android.Crashlytics;
import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.objects.user.UserInfoObject;
import com.jallafen.android.common.push.PushUtils;
import com.jallafen.android.common.requests.AppRequest;
import com.jallafen.android.common.requests.RequestHelper;
import com.jallafen.android.common.responses.AppRequestCallback;
import com.jallafen.android.common.responses.UserResponseHelper;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.services.Messenger;
import com.jallafen.android.common.services.UrlDiskCache;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;
import org.joda.time.DateTime;

public class User implements Serializable
{		
	protected Long userId;
	protected Long lastBadgeId;
	protected Long privacyLevel;
	protected Long rank;
	protected Long points;
	protected Long numWorkouts;
	protected Long totalWeight;
	protected Long totalCardio;
	protected Long totalCalories; 
	protected Long weight;
	protected Long height;
	protected Long followerCount;
	protected Long followingCount;
	
	protected String firstName;
	protected String lastName;
	protected String email;
	protected String nickname;
	protected String gender;
	protected String aboutMe;
	protected String imageUrl;

	protected Boolean isTrainer;
	protected Boolean isPremium;
		
	protected DateTime birthdate;
	protected DateTime createdAt;
	protected DateTime updatedAt;
    
	protected List<Long> trainerIds;
	protected List<Long> badges;
	protected List<UserRepMax> repMaxes;
		 
    public User(JSONObject data)
    {
    	// Instantiate our defaults
    	userId = (long) 0;
    	lastBadgeId = (long) 0;
		privacyLevel = (long) 0;
		rank = (long) 0;
		points = (long) 0;
		numWorkouts = (long) 0;
		totalWeight = (long) 0;
		totalCardio = (long) 0;
		totalCalories = (long) 0;
		weight = (long) 0;
		height = (long) 0;
		followerCount = (long) 0;		
		followingCount = (long) 0;

		firstName = "";
		lastName = "";
		email = "";
		nickname = "";
		gender = "";
		aboutMe = "";
		imageUrl = "";
		
		isTrainer = false;
		isPremium = false;
		
		birthdate = new DateTime(0);
		createdAt = new DateTime(0);
		updatedAt = new DateTime(0);
    	
    	trainerIds = new ArrayList<Long>();
    	badges = new ArrayList<Long>();
    	repMaxes = new ArrayList<UserRepMax>();
    	
    	// Populate defaults
		if(data.getLong("id") != null) this.userId = data.getLong("id");
		if(data.getLong("last_badge_id") != null) this.lastBadgeId = data.getLong("last_badge_id");
		if(data.getLong("privacy_level") != null) this.privacyLevel = data.getLong("privacy_level");
		if(data.getLong("rank") != null) this.rank = data.getLong("rank");
		if(data.getLong("points") != null) this.points = data.getLong("points");
		if(data.getLong("num_workouts") != null) this.numWorkouts = data.getLong("num_workouts");
		if(data.getLong("total_weight") != null) this.totalWeight = data.getLong("total_weight");
		if(data.getLong("total_cardio") != null) this.totalCardio = data.getLong("total_cardio");
		if(data.getLong("total_calories") != null) this.totalCalories = data.getLong("total_calories");
		if(data.getLong("weight") != null) this.weight = data.getLong("weight");
		if(data.getLong("height") != null) this.height = data.getLong("height");
		if(data.getLong("follower_count") != null) this.followerCount = data.getLong("follower_count");
		if(data.getLong("following_count") != null) this.followingCount = data.getLong("following_count");
		
		if(data.getString("first_name") != null) this.firstName = data.getString("first_name");
		if(data.getString("last_name") != null) this.lastName = data.getString("last_name");
		if(data.getString("email") != null) this.email = data.getString("email");
		if(data.getString("nickname") != null) this.nickname = data.getString("nickname");
		if(data.getString("gender") != null) this.gender = data.getString("gender");
		if(data.getString("about_me") != null) this.aboutMe = data.getString("about_me");
		if(data.getString("profile_image") != null) this.imageUrl = data.getString("profile_image");
		
		// Load up our trainer ids if we can
		if(data.getJSONArray("trainer_ids") != null)
		{
			JSONArray arr = data.getJSONArray("trainer_ids");
			for(int i = 0; i < arr.size(); i ++)
			{
				Long id = arr.getLong(i);
				trainerIds.add(id);
			}
		}
		
		// Load up our badge ids if we can
		if(data.getJSONArray("badges") != null)
		{
			JSONArray arr = data.getJSONArray("badges");
			for(int i = 0; i < arr.size(); i ++)
			{
				Long id = arr.getLong(i);
				badges.add(id);
			}
		}
		
		// Load up any workout rep maxes we can
		if(data.get("rep_maxes") != null)
		{
			// Every rep max in the array is parsed into a UserRepMax. A missing or null key leaves
			// an empty list.
			repMaxes = new ArrayList<UserRepMax>();
			JSONArray arr = data.getJSONArray("rep_maxes");

			for(int i = 0; i < arr.size(); i ++)
			{
				JSONObject repMaxData = arr.getJSONObject(i);
				repMaxes.add(new UserRepMax(repMaxData));
			}
		}
		
		if(data.getBoolean("is_trainer") != null) this.isTrainer = data.getBoolean("is_trainer");
		if(data.getBoolean("premium") != null) this.isPremium = data.getBoolean("premium");
		
		// Timestamps arrive in seconds
		Long tsSeconds = null;
		if(data.getLong("birthdate") != null)
		{
			tsSeconds = data.getLong("birthdate");
			if(tsSeconds != null)
				this.birthdate = new DateTime(tsSeconds * 1000);
		}
		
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
		
		// if we aren't assigned any trainer ids (probably because we dont have any trainers)
		// we need to fill that in with the default trainer
		if(trainerIds.size() < 1)
		{
			// Lists that arrive empty or without trainer ids get the default trainer id, so
			// trainerIds is never empty after construction. This reads app resources, so
			// Application.getInstance() must already be set up when a User is built.
			Long defaultTrainerId = defaultTrainerId();
			trainerIds.add(defaultTrainerId);
		}
    }
    
    public Long 		getUserId() 			{ return userId; }
    public Long 		getLastBadgeId() 		{ return lastBadgeId; }
    public Long 		getPrivacyLevel() 		{ return privacyLevel; }
    public Long 		getRank() 				{ return rank; }
    public Long 		getPoints() 			{ return points; }
    public Long 		getNumWorkouts() 		{ return numWorkouts; }
    public Long 		getTotalWeight()		{ return totalWeight; }
    public Long 		getTotalCardio() 		{ return totalCardio; }
    public Long 		getTotalCalories() 		{ return totalCalories; }
    public Long 		getWeight() 			{ return weight; }
    public Long 		getHeight() 			{ return height; }
    public Long 		getFollowerCount() 		{ return followerCount; }
    public Long 		getFollowingCount() 	{ return followingCount; }
    
    public String 		getFirstName() 			{ return firstName; }
    public String 		getLastName() 			{ return lastName; }
    public String 		getEmail()				{ return email; }
    public String 		getNickname() 			{ return nickname; }
    public String 		getGender() 			{ return gender; }
    public String 		getAboutMe() 			{ return aboutMe; }
    public String 		getImageUrl() 			{ return imageUrl; }
    
    public List<Long> 	getTrainerIds() 		{ return trainerIds; }
    public List<Long> 	getBadges() 			{ return badges; }
    public List<UserRepMax> getRepMaxes() 		{ return repMaxes; }
    
    public Boolean 		getIsTrainer() 			{ return isTrainer; }
    public Boolean 		getIsPremium() 			{ return isPremium; }
    
    public DateTime 	getBirthdate() 			{ return birthdate; }
    public DateTime 	getCreatedAt() 			{ return createdAt; }
    public DateTime 	getUpdatedAt() 			{ return updatedAt; }
    
    public String getDisplayName()
    {
    	String displayName = "";
    	
    	// Combines as "first last", or whichever part exists. For example, first "Ann" with no
    	// last name gives "Ann". When both parts are empty, the nickname is used, and if that is
    	// empty too the result is "".
    	if(firstName.length() > 0)
    		displayName += firstName;

    	if(displayName.length() > 0 && lastName.length() > 0)
    		displayName += " ";
    	
    	if(lastName.length() > 0)
    		displayName += lastName;
    	
    	// the user hasn't assigned any names yet so we will use their nickname in it's place
    	if(displayName.length() < 1)
    	{
    		if(nickname != null && nickname.length() > 0)
    			displayName = nickname;
    	}

    	return displayName;
    }
    
    /** Returns true if the user has picked a trainer or not **/
    public Boolean hasAssignedTrainer()
    {
    	if(trainerIds.size() < 1)
    	{
    		return false;
    	}
    	else
    	{
    		// get the id for our default trainer (e.g. the "we dont got a trainer yet" trainer)
    		Long defaultTrainerId = defaultTrainerId();
    		
    		// however, if we only have 1 id in our trainer list and it is the default id then we have not assigned a trainer yet
    		if(trainerIds.size() == 1 && trainerIds.get(0).equals(defaultTrainerId))
    			return false;
    		else
    			return true;
    	}
    }
    
    private Long defaultTrainerId()
    {
        Context context = Application.getInstance();
        // Returned as Long so it compares by value with the Long entries in trainerIds through
        // equals().
        int defaultTrainerId = context.getResources().getInteger(R.integer.default_trainer_id);
        
        return Long.valueOf(defaultTrainerId);
    }
    
    public Boolean isPrivate()
    {
    	// Only privacy level 0 counts as private; any other value is treated as not private. The
    	// field is never null, because the constructor defaults it to 0.
    	return privacyLevel == 0;
    }
    
    public static void getUsers(Map parameters, boolean forceNoCache, final Api.ApiCallback<List<User>, String> callback)
    {
    	// use the requested ids, or an empty list when none were given
    	final List<Long> userIds = parameters.get("with_ids") != null
    			? (List)parameters.get("with_ids")
    			: new ArrayList<Long>();
    	
		// see if we already have a cached response
		final JSONArray cachedResponse = UrlDiskCache.getInstance().getArray(RequestHelper.USER_INDEX, "", userIds.toArray());
		if(cachedResponse != null)
		{
			if(callback != null)
			{
				List<User> usersList = Api.jsonArrayToList(cachedResponse, User.class);
				callback.onCached(usersList);
			}
			// A cached result is reported through onCached. The network request only goes out when
			// forceNoCache is true or nothing was cached.
			if( ! forceNoCache)
			{
				return;
			}
		}
    	
		// trigger our began callback so the UI knows we are firing off a web request
		if(callback != null) callback.onBegan();
		
		// fire off our new request
		AppRequest.execute(RequestHelper.USER_INDEX, true, new AppRequestCallback<JSONArray>()
		{
			@Override
			public void onResponse(JSONArray jsonArray)
			{
				process(null, jsonArray);
			}

			@Override
			public void onFailure(Throwable exception, String message)
			{
				process(message, null);
			}

			@Override
			public void onAuthFailure(Throwable exception, String message)
			{
				// auth failures are reported like any other failure
				process(message, null);
			}
			
			private void process(String errorMessage, JSONArray jsonArray)
			{
				if(jsonArray == null)
				{
					// Failures always reach onResolved with a non-empty message and a null list.
					if(errorMessage == null || errorMessage.length() < 1)
						errorMessage = "Unknown error";
					
					if(callback != null) callback.onResolved(errorMessage, null);
					
					return;
				}
				
				// save the result to our cache
				UrlDiskCache.getInstance().putArray(jsonArray, RequestHelper.USER_INDEX, "", userIds.toArray());
				
				// convert to a list of User objects
				if(callback != null)
				{
					List<User> usersList = Api.jsonArrayToList(jsonArray, User.class);
					callback.onResolved(null, usersList);
				}
			}
			
		}, "", userIds.toArray());
    }
    
	public static Promise show(final Object userId, Map<String, Object> parameters, Api.HTTPCachePolicy cachePolicy)
	{
		final Deferred deferred = new DeferredObject<Api.ApiResponse, String, String>();
		
		// if we didn't receive any query parameters, instantiate an empty map so we can send a default request
		if(parameters == null)
			parameters = new HashMap<String, Object>();
		
		// compose our url
		String url = Application.getInstance().getString(R.string.api_base_url);
		url += "/users/" + userId;
		
		// request the user
		Api.getInstance().get(url, parameters, cachePolicy, new Api.ApiResolvedCallback()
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
					// we got our user back so parse it and return it
					JSONObject obj = (JSONObject)response.getJson();
					// The response is resolved with a parsed User as its result. The raw JSON
					// stays available on the response.
					response.setResult(new User(obj));
					
					deferred.resolve(response);
				}
			}
		});
		
		return deferred.promise();
	}
	
	public static Promise login(Object parameters)
	{
		final Deferred deferred = new DeferredObject<Api.ApiResponse, String, String>();
		final Promise promise = deferred.promise();
		
		String url = Application.getInstance().getString(R.string.api_base_url);
		url += "/users/sign_in";

		Api.getInstance().post(url, parameters, new Api.ApiResolvedCallback()
		{
			@Override
			public void onResolved(Throwable exception, Api.ApiResponse response)
			{
				JSONObject json = (JSONObject)response.getJson();
				final UserInfoObject info = new UserInfoObject(json);
				
				if(exception == null && json != null)
				{
					// A reply with no auth_token counts as a failed sign-in. The rejection carries
					// the server's error message, and the stored user info is left as it was.
					if( ! json.containsKey("auth_token"))
					{
						String error = UserResponseHelper.getErrorMessage(json);
						deferred.reject(new Error(error));
					}
					else
					{
						// The user info is stored from the sign-in response, so the user fetch
						// below goes out with its auth token.
						UserInfoCache.getSharedInstance().setData(info);
						
						// fetch the full user record
						User.show(json.getLong("id"), null, Api.HTTPCachePolicy.PriorityFresh).done(new DoneCallback()
						{
							@Override
							public void onDone(Object result)
							{
								// tag crash reports with the user's email and nickname
				            	Crashlytics.setUserEmail(info.getEmail());
				            	Crashlytics.setUserName(info.getNickname());
				            	
				            	// verify we have a valid push registration for this user
				            	PushUtils.checkPushRegistration();
								
								// forward through our resolved callback
								deferred.resolve(result);
								
								// fire off our user info updated event
								Messenger.getInstance().trigger("services::user::info::updated");
							}
						}).fail(new FailCallback()
						{
							@Override
							public void onFail(Object result)
							{
								// forward through our failed callback
								deferred.reject(result);
							}
						});
					}
				}
				else
				{
					// This covers both a transport error and an empty body.
					deferred.reject(new Error("Failed to connect to server"));
				}
			}			
		});
		
		return promise;
	}
	
	public static Promise register(Object parameters)
	{
		final Deferred deferred = new DeferredObject<Api.ApiResponse, String, String>();
		final Promise promise = deferred.promise();
		
		String url = Application.getInstance().getString(R.string.api_base_url);
		url += "/users";

		Api.getInstance().post(url, parameters, new Api.ApiResolvedCallback()
		{
			@Override
			public void onResolved(Throwable exception, Api.ApiResponse response)
			{
				final JSONObject json = (JSONObject)response.getJson();
				
				if(exception == null && json != null)
				{
					if( ! json.containsKey("auth_token"))
					{
						String error = UserResponseHelper.getErrorMessage(json);
						deferred.reject(new Error(error));
					}
					else
					{
						// fetch the full user record
						User.show(json.getLong("id"), null, Api.HTTPCachePolicy.PriorityFresh).done(new DoneCallback()
						{
							@Override
							public void onDone(Object result)
							{
					        	// set the user info object at this point
					            final UserInfoObject info = new UserInfoObject(json);
								UserInfoCache.getSharedInstance().setData(info);
								
								// tag crash reports with the user's email and nickname
				            	Crashlytics.setUserEmail(info.getEmail());
				            	Crashlytics.setUserName(info.getNickname());
				            	
				            	// verify we have a valid push registration for this user
				            	PushUtils.checkPushRegistration();
								
								// forward through our resolved callback
								deferred.resolve(result);
								
				    			// fire off our user info updated event
				    			Messenger.getInstance().trigger("services::user::info::updated");
							}
						}).fail(new FailCallback()
						{
							@Override
							public void onFail(Object result)
							{
								// forward through our failed callback
								deferred.reject(result);
							}
						});
					}
				}
				else
				{
					deferred.reject(new Error("Failed to connect to server"));
				}
			}			
		});
		
		return promise;
	}
	
	public static Promise recover(Object parameters)
	{
		final Deferred deferred = new DeferredObject<Api.ApiResponse, String, String>();
		final Promise promise = deferred.promise();
		
		String url = Application.getInstance().getString(R.string.api_base_url);
		url += "/users/password";

		Api.getInstance().post(url, parameters, new Api.ApiResolvedCallback()
		{
			@Override
			public void onResolved(Throwable exception, Api.ApiResponse response)
			{
				JSONObject json = (JSONObject)response.getJson();
				
				// A body that does not report success true is rejected with the server's own
				// message, even when an exception was also raised. Otherwise an exception gives
				// the generic connection message.
				if(json != null && ! UserResponseHelper.isSuccess(json))
				{
					String error = UserResponseHelper.getErrorMessage(json);
					deferred.reject(new Error(error));
				}
				else if(exception != null)
				{
					deferred.reject(new Error("Failed to connect to server"));
				}
				else
				{
					// On success, the result is the raw JSON body, not a model object.
					response.setResult(json);
					deferred.resolve(response);
				}
			}	
		});
		
		return promise;
	}
	
	public static User currentUser()
	{
		// get our current user id and create our cache key
		Long currentUserId = UserInfoCache.getSharedInstance().getData().getId();
		String url = Application.getInstance().getString(R.string.api_base_url);
		url += "/users/" + currentUserId;
		
		// try and get the json file from our cache
		JSONObject userObj = (JSONObject)UrlDiskCache.getInstance().getJson(url);
		if(userObj != null)
		{
			return new User(userObj);
		}
		else
		{
			// Returns null when this user has not been cached yet.
			return null;
		}
	}
	
    /**
     * Inner class, so it needs an enclosing User instance. It is built only inside User's
     * constructor.
     */
    public class UserRepMax implements Serializable
    {
    	protected Long exerciseId;
    	protected Long reps;
    	protected Long weight;
    	
    	/**
    	 * Fields that are missing or null stay at 0, so the getters never return null.
    	 */
    	public UserRepMax(JSONObject data)
    	{
    		exerciseId = (long) 0;
    		reps = (long) 0;
    		weight = (long) 0;
    		
    		if(data.getLong("exercise_id") != null) exerciseId = data.getLong("exercise_id");
    		if(data.getLong("reps") != null) reps = data.getLong("reps");
    		if(data.getLong("weight") != null) weight = data.getLong("weight");
    	}
    	
    	public Long getExerciseId() { return exerciseId; }
    	public Long getReps() 		{ return reps; }
    	public Long getWeight() 	{ return weight; }
    }
}
