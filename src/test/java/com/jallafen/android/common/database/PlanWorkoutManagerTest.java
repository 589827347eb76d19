/*
 * Tests of PlanWorkoutManager.getScheduledWorkoutsForDay, which picks the workout a user's plans
 * put on a given day. One test walks alex's real plan from its start date to two weeks ahead and
 * expects Day A and Day B to alternate on Mondays, Wednesdays and Fridays. scheduled() builds a
 * one-plan case with workouts W1 to W3 and asks for 08:00 UTC of a given day. The other tests use
 * it to check where the rotation starts, and that days before the start, days off, an inactive
 * plan or null input get nothing.
 */
package com.jallafen.android.common.database;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.R;
import com.jallafen.android.common.TestApp;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.models.Plan;
import com.jallafen.android.common.models.PlanWorkout;
import com.jallafen.android.common.models.UserPlan;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.services.UrlDiskCache;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlanWorkoutManagerTest {
    @Before
    public void setUp() {
        TestApp.reset();
    }

    /**
     * Fails if a day holds more than one workout; returns the single name, or null for none.
     */
    private static String nameOf(List<PlanWorkout> workouts) {
        assertTrue(workouts.size() < 2);
        return workouts.isEmpty() ? null : workouts.get(0).getName();
    }

    /** Alex's active plan (Mon, Wed, Fri since 14 days ago, from Day A) for the coming two weeks. */
    @Test
    public void scheduledWorkoutsRotateThroughThePlanOnItsWorkoutDays() {
        assertNull(TestApp.signIn("alex@example.com", "password1"));
        String api = Application.getInstance().getString(R.string.api_base_url);
        // After sign-in, user 3's JSON, including "user_plans", is read from UrlDiskCache under
        // api_base_url plus "/users/3".
        JSONObject user = (JSONObject) UrlDiskCache.getInstance().getJson(api + "/users/3");
        List<UserPlan> userPlans = Api.jsonArrayToList(user.getJSONArray("user_plans"), UserPlan.class);
        Map<Long, Plan> plans = new HashMap<Long, Plan>();
        // Only plan 1 is provided, fetched from the server.
        plans.put(1L, new Plan((JSONObject) TestApp.apiGet("/workout-plans/1")));

        // Every Mon / Wed / Fri since the start takes the next workout of the plan.
        LocalDate today = LocalDate.now();
        // "started_at" is in seconds, so it is multiplied by 1000 before becoming the UTC start
        // date.
        LocalDate day = new LocalDate(user.getJSONArray("user_plans").getJSONObject(0).getLongValue("started_at") * 1000, DateTimeZone.UTC);
        int scheduled = 0;
        for (; day.isBefore(today.plusDays(14)); day = day.plusDays(1)) {
            // Joda numbers Monday 1 to Sunday 7, so odd and below 6 means Monday, Wednesday or
            // Friday. The counter also advances on past workout days, so Day A and Day B alternate
            // from the start, not from today.
            String expected = day.getDayOfWeek() % 2 == 1 && day.getDayOfWeek() < 6
                    ? (scheduled++ % 2 == 0 ? "Day A" : "Day B") : null;
            // Only days from today up to 13 days ahead are asserted, each at 18:00.
            if (!day.isBefore(today)) {
                assertEquals(day.toString(), expected, nameOf(PlanWorkoutManager.getScheduledWorkoutsForDay(
                        userPlans, plans, day.toDateTimeAtStartOfDay().plusHours(18))));
            }
        }
    }

    /**
     * Start time in seconds for the Wednesday its name gives; the dates used with it below are
     * relative to that Wednesday.
     */
    private static final long WED_2024_01_03 = 1704240000L;

    /**
     * Builds a user plan (id 1, plan 7, Monday/Wednesday/Friday) with the given active flag, start
     * and initial workout, and a plan with workouts W1 to W3 (ids 1 to 3); it then returns the
     * name scheduled at 08:00 UTC of the day, or null.
     */
    private static String scheduled(boolean active, long startedAt, Long initial, LocalDate day) {
        JSONObject userPlan = JSON.parseObject("{\"id\":1,\"workout_plan_id\":7,\"workout_days\":[\"monday\",\"wednesday\",\"friday\"]}");
        userPlan.put("active", active);
        userPlan.put("started_at", startedAt);
        userPlan.put("initial_plan_workout_id", initial);
        JSONArray workouts = new JSONArray();
        for (int id = 1; id <= 3; id++) {
            workouts.add(JSON.parseObject("{\"id\":" + id + ",\"name\":\"W" + id + "\"}"));
        }
        JSONObject plan = new JSONObject();
        plan.put("workouts", workouts);
        return nameOf(PlanWorkoutManager.getScheduledWorkoutsForDay(Collections.singletonList(new UserPlan(userPlan)),
                Collections.singletonMap(7L, new Plan(plan)), day.toDateTimeAtStartOfDay(DateTimeZone.UTC).plusHours(8)));
    }

    @Test
    public void rotationStartsAtTheInitialWorkoutOnTheStartDay() {
        // started Wednesday at 18:00, from W2: that Wednesday already counts
        long start = WED_2024_01_03 + 18 * 3600;
        // Asking at 08:00, before the 18:00 start, still gives W2, so the whole start day counts.
        assertEquals("W2", scheduled(true, start, 2L, new LocalDate(2024, 1, 3)));
        // Rotation goes Wednesday W2, Friday W3, then wraps to W1 on the next Monday.
        assertEquals("W3", scheduled(true, start, 2L, new LocalDate(2024, 1, 5)));
        // the Monday before the start weekday comes after it in the rotation
        assertEquals("W1", scheduled(true, start, 2L, new LocalDate(2024, 1, 8)));
        // no initial workout, or one not in the plan: from the first
        assertEquals("W1", scheduled(true, start, null, new LocalDate(2024, 1, 3)));
        // Id 99 matches none of the plan's workouts, so the rotation begins at W1 as with no
        // initial workout.
        assertEquals("W1", scheduled(true, start, 99L, new LocalDate(2024, 1, 3)));
    }

    @Test
    public void nothingIsScheduledBeforeTheStartOnOtherDaysOrForAnInactivePlan() {
        // The Monday before the start day gives nothing, nor does a Thursday, nor a Friday of an
        // inactive plan.
        assertNull(scheduled(true, WED_2024_01_03, 2L, new LocalDate(2024, 1, 1)));
        assertNull(scheduled(true, WED_2024_01_03, 2L, new LocalDate(2024, 1, 4)));
        assertNull(scheduled(false, WED_2024_01_03, 2L, new LocalDate(2024, 1, 5)));
        // Null user plans, plans and day give an empty list rather than an exception.
        assertTrue(PlanWorkoutManager.getScheduledWorkoutsForDay(null, null, null).isEmpty());
    }
}
