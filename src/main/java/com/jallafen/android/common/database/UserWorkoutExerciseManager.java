package com.jallafen.android.common.database;

import com.activeandroid.manager.DBManager;
import com.activeandroid.query.Select;
import com.jallafen.android.common.objects.userworkouts.UserWorkoutExerciseObject;

import java.util.List;

public class UserWorkoutExerciseManager extends DBManager<UserWorkoutExerciseObject> {

    protected static UserWorkoutExerciseManager manager;

    /**
     * Shared instance of the UserWorkoutExerciseManager class
     * @return singleton instance of the manager
     */
    public static UserWorkoutExerciseManager getSharedInstance() {
        if (manager == null)
            manager = new UserWorkoutExerciseManager();
        return manager;
    }

    public UserWorkoutExerciseManager() {
        super(UserWorkoutExerciseObject.class);
    }

    /**
     * Every stored logging of the exercise whose workout is stored too, newest workout first. Runs
     * on the calling thread.
     */
    public List<UserWorkoutExerciseObject> getWorkoutHistory(String exerciseId) {
        return new Select().from(UserWorkoutExerciseObject.class)
                .where("exercise_id=?", exerciseId)
                .where("workout_id IN (SELECT uid FROM UserWorkoutObject)")
                .orderBy("(SELECT workout_date FROM UserWorkoutObject WHERE UserWorkoutObject.uid = UserWorkoutExerciseObject.workout_id) DESC")
                .execute();
    }
}
