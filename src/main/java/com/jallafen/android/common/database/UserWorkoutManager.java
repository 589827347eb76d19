package com.jallafen.android.common.database;

import com.activeandroid.interfaces.ObjectReceiver;
import com.activeandroid.manager.DBManager;
import com.jallafen.android.common.objects.userworkouts.UserWorkoutObject;
import com.jallafen.android.common.requests.WorkoutRequest;

public class UserWorkoutManager extends DBManager<UserWorkoutObject> {

    protected static UserWorkoutManager manager;

    /**
     * Shared instance of the UserWorkoutManager class
     * @return singleton instance of the manager
     */
    public static UserWorkoutManager getSharedInstance() {
        if (manager == null)
            manager = new UserWorkoutManager();
        return manager;
    }

    public UserWorkoutManager() {
        super(UserWorkoutObject.class);
    }

    /**
     * A workout missing locally is fetched in full from the server by the first id, stored, and
     * handed to the receiver (null when the request fails).
     */
    @Override
    public void requestObject(ObjectReceiver<UserWorkoutObject> objectReceiver, Object... ids) {
        WorkoutRequest.fetchFullWorkout(ids[0].toString(), objectReceiver);
    }
}
