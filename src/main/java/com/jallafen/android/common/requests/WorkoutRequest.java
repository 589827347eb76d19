/*
 * Static calls that fetch, update and create workouts through AppRequest, turn each reply into a
 * UserWorkoutObject and hand it to an ObjectReceiver. Fetching by id stores a new workout through
 * UserWorkoutManager, and fetching by object fills in the caller's own instance. Updating
 * reconciles the stored copy inside a SingleDBManager queue request, and creating only parses the
 * reply. Each onFailure here calls the receiver directly with null, so callers read null as a
 * failed request.
 */
package com.jallafen.android.common.requests;

import com.activeandroid.interfaces.ObjectReceiver;
import com.activeandroid.manager.SingleDBManager;
import com.activeandroid.runtime.DBRequest;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.database.UserWorkoutExerciseManager;
import com.jallafen.android.common.database.UserWorkoutManager;
import com.jallafen.android.common.objects.userworkouts.UserWorkoutExerciseObject;
import com.jallafen.android.common.objects.userworkouts.UserWorkoutObject;
import com.jallafen.android.common.responses.AppRequestCallback;
import com.jallafen.android.common.utils.BackgroundExecutor;
import com.fuzz.android.util.FZLog;

import java.util.List;

public class WorkoutRequest extends RequestBase {

    /**
     * workoutId is the request argument. The parsed workout is queued for storage and then
     * delivered on the foreground, without waiting for the save to finish.
     */
    public static void fetchFullWorkout(final String workoutId, final ObjectReceiver<UserWorkoutObject> workoutReceiver) {

        AppRequest.execute(RequestHelper.WORKOUTS_FULL_TIMEFRAME, true, new AppRequestCallback<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                BackgroundExecutor.processOnBackground(new Runnable() {
                    @Override
                    public void run() {
                        // Building the object from the reply and queueing the save both happen off
                        // the main thread, before the receiver is posted.
                        final UserWorkoutObject workoutObject = new UserWorkoutObject(response);
                        UserWorkoutManager.getSharedInstance().addInBackground(workoutObject);
                        if (workoutReceiver != null) {
                            processOnForeground(new Runnable() {
                                @Override
                                public void run() {
                                    workoutReceiver.onObjectReceived(workoutObject);
                                }
                            });
                        }
                    }
                });
            }

            @Override
            public void onFailure(Throwable e, String message) {
                super.onFailure(e, message);
                if (workoutReceiver != null) {
                    workoutReceiver.onObjectReceived(null);
                }
            }
        }, workoutId);
    }

    /**
     * Fills the caller's object with addJson on a background thread and returns that same
     * instance; nothing is saved here. workoutObject must be non-null, because getUId is read
     * while building the call.
     */
    public static void fetchFullWorkout(final UserWorkoutObject workoutObject, final ObjectReceiver<UserWorkoutObject> workoutReceiver) {

        AppRequest.execute(RequestHelper.WORKOUTS_FULL_TIMEFRAME, true, new AppRequestCallback<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                BackgroundExecutor.processOnBackground(new Runnable() {
                    @Override
                    public void run() {
                        // The caller's object changes off the main thread, so code reading it
                        // elsewhere may see partly added data until the receiver fires.
                        workoutObject.addJson(response);
                        if (workoutReceiver != null) {
                            processOnForeground(new Runnable() {
                                @Override
                                public void run() {
                                    workoutReceiver.onObjectReceived(workoutObject);
                                }
                            });
                        }
                    }
                });
            }

            @Override
            public void onFailure(Throwable e, String message) {
                super.onFailure(e, message);
                if (workoutReceiver != null) {
                    workoutReceiver.onObjectReceived(null);
                }
            }
        }, workoutObject.getUId());
    }


    /**
     * Handles the reply inside a SingleDBManager queue request rather than BackgroundExecutor. A
     * null reply never calls the receiver.
     */
    public static void updateWorkout(final String workoutId, JSONObject workoutJson, final ObjectReceiver<UserWorkoutObject> objectReceiver) {
        final String body = JSON.toJSONString(workoutJson);
        AppRequest.execute(RequestHelper.WORKOUTS_PUT.setBody(body), true, new AppRequestCallback<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                SingleDBManager.getSharedInstance().getQueue().add(new DBRequest() {
                    @Override
                    public void run() {
                        if (response != null) {
                            final UserWorkoutObject userWorkoutObject = new UserWorkoutObject(response, false);
                            // The stored workout is found by the id in the reply, not by the
                            // workoutId argument.
                            UserWorkoutObject existingWorkout = UserWorkoutManager.getSharedInstance().getObjectById(userWorkoutObject.getId());
                            if (existingWorkout != null) {
                                List<UserWorkoutExerciseObject> existingExercises = existingWorkout.workoutExercises();
                                // Stored exercises are deleted before the new ones are added, so
                                // the saved set is replaced rather than merged. When no stored
                                // workout is found, nothing changes locally and the parsed object
                                // is still returned.
                                UserWorkoutExerciseManager.getSharedInstance().deleteAll(existingExercises);

                                // drop the stored gym when the updated workout has none
                                if (userWorkoutObject.gym() == null && existingWorkout.gym() != null) {
                                    existingWorkout.gym().delete();
                                }
                                // existingWorkout is saved only in this branch, where its gym id
                                // is cleared.
                                if (userWorkoutObject.getGym_id() == null) {
                                    existingWorkout.setGymId(null);
                                    existingWorkout.save();
                                }

                                // store the updated exercises in place of the deleted ones
                                UserWorkoutExerciseManager.getSharedInstance().addAllInBackground(userWorkoutObject.workoutExercises());
                            }

                            processOnForeground(new Runnable() {
                                @Override
                                public void run() {
                                    if (objectReceiver != null) {
                                        objectReceiver.onObjectReceived(userWorkoutObject);
                                    }
                                }
                            });
                        }
                    }
                });
            }

            @Override
            public void onFailure(Throwable e, String message) {
                super.onFailure(e, message);
                if (objectReceiver != null) {
                    objectReceiver.onObjectReceived(null);
                }
            }
        }, workoutId, AppRequest.LONGEST_TIMEOUT);
    }

    /**
     * Logs the outgoing JSON, posts it with an empty path argument and LONGEST_TIMEOUT, and does
     * not store the created workout locally.
     */
    public static void createWorkout(JSONObject workoutJson, final ObjectReceiver<UserWorkoutObject> objectReceiver) {
        try {
            FZLog.d("WorkoutRequest", "Sent: \n" + workoutJson.toJSONString());
        } catch (Throwable t) {
            // logging is best effort
        }
        AppRequest.execute(RequestHelper.WORKOUTS_POST.setBody(JSON.toJSONString(workoutJson)), true, new AppRequestCallback<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                BackgroundExecutor.processOnBackground(new Runnable() {
                    @Override
                    public void run() {
                        // The reply is parsed only when a receiver exists; without one it is
                        // neither parsed nor logged.
                        if (objectReceiver != null) {
                            try {
                                FZLog.d("WorkoutRequest", "Recieved: \n" + response.toJSONString());
                            } catch (Throwable t) {
                                // logging is best effort
                            }
                            final UserWorkoutObject workoutObject = new UserWorkoutObject(response);
                            processOnForeground(new Runnable() {
                                @Override
                                public void run() {
                                    objectReceiver.onObjectReceived(workoutObject);
                                }
                            });
                        }
                    }
                });
            }

            @Override
            public void onFailure(Throwable e, String message) {
                super.onFailure(e, message);
                if (objectReceiver != null) {
                    objectReceiver.onObjectReceived(null);
                }
            }
        }, "", AppRequest.LONGEST_TIMEOUT);
    }

}
