/*
 * Keeps PlanWorkoutObject rows through one lazily created shared instance, loads a workout's
 * exercises off the UI thread, and works out which plan workout a user's plans put on a given day.
 * Scheduling counts the user's workout days from the plan start up to the target date, then uses
 * that count, offset by the plan's initial workout, to rotate through the plan's workout list.
 */
package com.jallafen.android.common.database;

import com.activeandroid.interfaces.CollectionReceiver;
import com.activeandroid.interfaces.ObjectReceiver;
import com.activeandroid.manager.DBManager;
import com.activeandroid.runtime.DBRequest;
import com.activeandroid.runtime.DBRequestInfo;
import com.jallafen.android.common.models.Plan;
import com.jallafen.android.common.models.PlanWorkout;
import com.jallafen.android.common.models.UserPlan;
import com.jallafen.android.common.objects.plans.PlanWorkoutExerciseObject;
import com.jallafen.android.common.objects.plans.PlanWorkoutObject;
import com.jallafen.android.common.utils.DateUtils;
import com.jallafen.android.common.utils.MathUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;
import org.joda.time.Weeks;

public class PlanWorkoutManager extends DBManager<PlanWorkoutObject> {
    private static PlanWorkoutManager manager;

    /**
     * Creates the instance on the first call and returns that same one on every later call.
     */
    public static PlanWorkoutManager getSharedInstance(){
        if(manager ==null)
            manager = new PlanWorkoutManager();
        return manager;
    }

    public PlanWorkoutManager() {
        super(PlanWorkoutObject.class);
    }

    @Override
    public void requestObject(ObjectReceiver<PlanWorkoutObject> receiver, Object... ids) {

    }

    /**
     * Reads workout.exercises() on a background request with UI priority, then hands the list to
     * the receiver on the foreground, so the result always arrives asynchronously.
     */
    public void fetchWorkoutExerciseForms(final PlanWorkoutObject workout,
                                          final CollectionReceiver<PlanWorkoutExerciseObject> formCollectionReceiver) {
        processOnBackground(new DBRequest(DBRequestInfo.create("fetchWorkoutExercises", DBRequest.PRIORITY_UI)) {
            @Override
            public void run() {
                final List<PlanWorkoutExerciseObject> list = workout.exercises();
                processOnForeground(new Runnable() {
                    @Override
                    public void run() {
                        formCollectionReceiver.onCollectionReceived(list);
                    }
                });
            }
        });
    }

    @Override
    public PlanWorkoutObject getObjectById(Object... ids) {
        return getObjectById(new String[]{"uid"}, ids);
    }

    /**
     * Returns at most one workout per user plan, in the order of userPlans. A plan id missing from
     * planMap passes a null plan, which yields null, so that entry is skipped. A null list gives
     * an empty result.
     */
    public static List<PlanWorkout> getScheduledWorkoutsForDay(List<UserPlan> userPlans, Map<Long, Plan> planMap, DateTime scheduledDateTime) {
        List<PlanWorkout> workouts = new ArrayList<>();

        if (userPlans == null) {
            return workouts;
        }

        for (UserPlan userPlan : userPlans) {
            PlanWorkout workout = PlanWorkoutManager.getScheduledWorkoutForDay(userPlan, planMap.get(userPlan.getWorkoutPlanId()), scheduledDateTime);

            if (workout != null) {
                workouts.add(workout);
            }
        }

        return workouts;
    }

    /**
     * Returns null when either argument is null, the user plan is inactive, the day's weekday is
     * not one of the user's workout days, the date is before the start, or the plan has no
     * workouts.
     */
    private static PlanWorkout getScheduledWorkoutForDay(UserPlan userPlan, Plan plan, DateTime scheduledDateTime) {
        if(userPlan == null || plan == null)
            return null;

        LocalDateTime scheduledDate = DateUtils.toMidnight(scheduledDateTime).toLocalDateTime();

        if (!userPlan.getIsActive()) {
            return null;
        }

        // Workout isn't scheduled for the passed in date
        if (!userPlan.getWorkoutDays().contains(DateUtils.getFullDayString(scheduledDateTime.getDayOfWeek()))) {
            return null;
        }

        LocalDateTime startDate = new LocalDateTime(userPlan.getStartedAt().getMillis(), DateTimeZone.UTC).withMillisOfDay(0);

        // Started at is in the future
        if (scheduledDate.compareTo(startDate) == -1) {
            return null;
        }

        int startDateDayOfWeek = DateUtils.getDayOfWeekFromJoda(startDate.getDayOfWeek());
        int numberScheduledPreviously = 0;

        /* loop through the user's workout days */
        for (int i = 0; i < userPlan.getWorkoutDays().size(); ++i) {
            int userDayOfWeek = DateUtils.getDayOfWeekFromString(userPlan.getWorkoutDays().get(i));
            // Days forward from the start date to the first occurrence of this weekday; with start
            // day 2 and workout day 0 this is (0 + 7 - 2) % 7 = 5.
            int daysUntilCount = (userDayOfWeek + 7 - startDateDayOfWeek) % 7;
            LocalDateTime firstWorkoutDate = startDate.plusDays(daysUntilCount);

            int compareValue = firstWorkoutDate.compareTo(scheduledDate);

            // This only counts workouts that happen between the start date and now.  If
            // Any weeks get skipped (due to missed workouts, ie vacations) then they don't get
            // counted.
            if (compareValue == -1 || compareValue == 0) {
                // A workout day first reached on or before the target counts once, plus once per
                // full week since. For example, start on a Monday with days Monday and Wednesday;
                // the following week's Wednesday gives 2 + 2 = 4.
                numberScheduledPreviously += Weeks.weeksBetween(firstWorkoutDate, scheduledDate).getWeeks() + 1;
            }
        }

        long numWorkouts = plan.getWorkouts().size();

        if(numWorkouts < 1) {
            return null;
        }

        int initialWorkoutIndex = -1;

        // Rotation starts at the workout whose id matches the initial plan workout id, or at index
        // 0 when no id is set or none matches.
        if (userPlan.getInitialPlanWorkoutId() != null) {
            for (int i = 0; i < plan.getWorkouts().size(); ++i) {

                if (plan.getWorkouts().get(i).getPlanWorkoutId().intValue() == userPlan.getInitialPlanWorkoutId().intValue()) {
                    initialWorkoutIndex = i;
                    break;
                }
            }
        }

        initialWorkoutIndex = initialWorkoutIndex >= 0 ? initialWorkoutIndex : 0;
        // Turns the count of sessions up to and including this day into a zero-based position, so
        // the first session gets the initial workout; in the example, 4 becomes 3, which wraps to
        // index 0 for a three-workout plan.
        numberScheduledPreviously--;
        int modulusWorkoutIndex = MathUtils.getMod(numberScheduledPreviously + initialWorkoutIndex, (int)numWorkouts);

        return plan.getWorkouts().get(modulusWorkoutIndex);
    }


}
