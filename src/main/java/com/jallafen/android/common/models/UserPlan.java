package com.jallafen.android.common.models;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.caches.UserInfoCache;
import com.jallafen.android.common.database.PlanWorkoutManager;
import com.jallafen.android.common.objects.plans.PlanWorkoutObject;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.services.UrlDiskCache;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

/**
 * A user's enrolment in a plan: when it started, on which days of the week it is trained and
 * which plan workout the rotation starts from. The current user's plans come with the user record
 * under "user_plans".
 */
public class UserPlan
{
    protected Long userPlanId;
    public Long getUserPlanId() { return userPlanId; }

    protected Long workoutPlanId;
    public Long getWorkoutPlanId() { return workoutPlanId; }

    protected Boolean isActive;
    public Boolean getIsActive() { return isActive; }

    /** Lower-case full day names, e.g. "monday". */
    protected List<String> workoutDays;
    public List<String> getWorkoutDays() { return workoutDays; }

    protected DateTime startedAt;
    public DateTime getStartedAt() { return startedAt; }

    /** Null when the plan starts from its first workout. */
    protected Long initialPlanWorkoutId;
    public Long getInitialPlanWorkoutId() { return initialPlanWorkoutId; }

    public UserPlan(JSONObject dict) {
        userPlanId = 0L;
        workoutPlanId = 0L;
        isActive = false;
        workoutDays = new ArrayList<String>();
        startedAt = new DateTime(0L);
        initialPlanWorkoutId = null;

        if (dict.getLong("id") != null) {
            userPlanId = dict.getLong("id");
        }

        if (dict.getLong("workout_plan_id") != null) {
            workoutPlanId = dict.getLong("workout_plan_id");
        }

        if (dict.getBoolean("active") != null) {
            isActive = dict.getBoolean("active");
        }

        if (dict.getJSONArray("workout_days") != null) {
            JSONArray days = dict.getJSONArray("workout_days");
            for (int i = 0; i < days.size(); i++) {
                workoutDays.add(days.getString(i));
            }
        }

        // seconds from the server, milliseconds for DateTime
        if (dict.getLong("started_at") != null) {
            startedAt = new DateTime(dict.getLong("started_at") * 1000);
        }

        initialPlanWorkoutId = dict.getLong("initial_plan_workout_id");
    }

    /**
     * The current user's plan that holds the given plan workout, or null. The plan workout must be
     * stored locally (plans are stored when parsed), and the user record must be cached, as it is
     * after sign-in.
     */
    public static UserPlan userPlanForPlanWorkoutId(long planWorkoutId) {
        PlanWorkoutObject planWorkout = PlanWorkoutManager.getSharedInstance().getObjectById(planWorkoutId);
        if (planWorkout == null) {
            return null;
        }

        for (UserPlan userPlan : currentUserPlans()) {
            if (userPlan.getWorkoutPlanId() == planWorkout.getWorkout_plan_id()) {
                return userPlan;
            }
        }
        return null;
    }

    /**
     * The plans in the cached record of the current user; empty when nobody is signed in or the
     * record is not cached yet.
     */
    private static List<UserPlan> currentUserPlans() {
        String url = Application.getInstance().getString(R.string.api_base_url);
        url += "/users/" + UserInfoCache.getSharedInstance().getData().getId();

        JSONObject userObj = (JSONObject) UrlDiskCache.getInstance().getJson(url);
        return Api.jsonArrayToList(userObj != null ? userObj.getJSONArray("user_plans") : null, UserPlan.class);
    }
}
