/*
 * Keeps the local ActiveAndroid database in step with the server through three Handler-debounced
 * tasks and an upload queue for offline workouts. The build task calls AppRequest.callSync,
 * appends the updated plan id and the changed workout ids to SyncQueueCache, stores last_modified,
 * posts itself again and then wakes the execute task. The execute task takes up to 25 queued ids
 * per request, workouts before exercises, and replaces the matching rows. When parsing fails it
 * puts that page back at the front of its queue, and it posts itself again until both queues are
 * empty. A third task queues ids that plan workouts reference but that have no local
 * ExerciseObject row. Static flags stop a task from overlapping itself, and on reconnect the
 * single-thread executor sends cached offline workouts one at a time and restarts all three tasks.
 */
package com.jallafen.android.common.services;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.interfaces.ObjectReceiver;
import com.activeandroid.manager.SingleDBManager;
import com.activeandroid.query.Delete;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.R;
import com.jallafen.android.common.caches.OfflineWorkoutsCache;
import com.jallafen.android.common.caches.SyncQueueCache;
import com.jallafen.android.common.objects.exercise.ExerciseObject;
import com.jallafen.android.common.objects.forms.UserWorkoutFormObject;
import com.jallafen.android.common.objects.sync.SyncResponseObject;
import com.jallafen.android.common.objects.userworkouts.UserWorkoutExerciseObject;
import com.jallafen.android.common.objects.userworkouts.UserWorkoutObject;
import com.jallafen.android.common.receivers.NetworkReceiver;
import com.jallafen.android.common.requests.AppRequest;
import com.jallafen.android.common.requests.WorkoutRequest;
import com.jallafen.android.common.utils.StaticPrefs;
import com.fuzz.android.network.RequestCallback;
import com.fuzz.android.network.RequestResponse;
import com.fuzz.android.util.FZLog;

import java.util.ArrayList;
import java.util.concurrent.ScheduledExecutorService;

public class SyncService extends Service implements NetworkReceiver.InternetConnectionChangedListener {
    private static final String TAG = "SyncService";

    /**
     * Page size for workout and exercise fetches: a queue of 60 ids goes out as requests of 25, 25
     * and 10.
     */
    private static final int REQUEST_MAX_IDS_COUNT = 25;

    /**
     * Build interval while active: 3600 * 1000 ms is one hour. The sleep value is 60 * 60 * 1000 *
     * 60 = 216,000,000 ms, or 60 hours, and all three sleep constants share it.
     */
    private static final long BUILD_SYNC_AWAKE_TIME = 3600 * 1000;
    private static final long BUILD_SYNC_SLEEP_TIME = 60 * 60 * 1000 * 60;

    /**
     * While active, the execute task posts itself again after 100 ms, so queued pages go out
     * almost back to back.
     */
    private static final long EXECUTE_SYNC_AWAKE_TIME = 100;
    private static final long EXECUTE_SYNC_SLEEP_TIME = 60 * 60 * 1000 * 60;

    /**
     * 2 * 60 * 1000 = 120,000 ms, two minutes. It is used only as the retry delay when an exercise
     * scan is already running.
     */
    private static final long DOWNLOAD_EXERCISES_AWAKE_TIME = 2 * 60 * 1000;
    private static final long DOWNLOAD_EXERCISES_SLEEP_TIME = 60 * 60 * 1000 * 60;

    /**
     * Current delays, swapped between the awake and sleep constants by setActive. They are
     * volatile so that a change is seen by whichever thread next reschedules a task.
     */
    private volatile long mBuildSyncInterval = BUILD_SYNC_AWAKE_TIME;
    private volatile long mExecuteSyncInterval = EXECUTE_SYNC_AWAKE_TIME;
    private volatile long mDownloadExercisesInterval = DOWNLOAD_EXERCISES_AWAKE_TIME;

    /**
     * Static, so every instance of the service shares them. Each flag is set while its task runs
     * and makes a second trigger post itself again instead of overlapping.
     */
    private volatile static boolean isBuildingSyncOperations = false;
    private volatile static boolean isExecutingSyncOperation = false;
    private volatile static boolean isDownloadingExercises = false;

    /**
     * Created in onStartCommand. While they are null the three schedulers return without doing
     * anything, so a service that is only bound never syncs by itself.
     */
    private Handler buildSyncHandler;
    private Handler executeSyncHandler;
    private Handler downloadExercisesHandler;

    /**
     * Callbacks for a client that registers through setResponder. onSyncStarted is sent from
     * onStartCommand and onSyncEnded from onDestroy.
     */
    public interface SyncResponder {
        public void onSyncStarted();
        public void onSyncPaused();
        public void onSyncResumed();
        public void onSyncEnded();
    }


    /**
     * Returned by onBind, so a client in the same process can reach setActive and setResponder on
     * this instance.
     */
    public class SyncBinder extends Binder {
        public SyncService getService() {
            return SyncService.this;
        }
    }

    private SyncBinder mBinder = new SyncBinder();

    /**
     * Single-thread executor built in onCreate. Offline-workout work runs on it one task at a
     * time, in submission order.
     */
    private ScheduledExecutorService executor;
    private SyncResponder mResponder;

    /**
     * Drains the offline cache one workout per success. Each successful send saves the result and
     * dispatches the next entry, while a null result ends the chain until something dispatches
     * again (dispatchWorkout has put the failed workout back in the cache by then).
     */
    private ObjectReceiver<UserWorkoutObject> workoutObjectReceiver = new ObjectReceiver<UserWorkoutObject>() {
        @Override
        public void onObjectReceived(final UserWorkoutObject object) {

            submitToExecutor(new Runnable() {
                @Override
                public void run() {
                    if (object != null) {
                        // The returned workout is stored locally before the next cached entry is
                        // sent, so uploads never overlap.
                        SingleDBManager.getSharedInstance().addInBackground(object);
                        if (OfflineWorkoutsCache.getSharedInstance().size() > 0) {
                            // remove(0, true) takes the head of the cache. Sending happens inside
                            // dispatchWorkout, which calls back into this receiver with its
                            // result.
                            dispatchWorkout(OfflineWorkoutsCache.getSharedInstance().remove(0, true));
                        }
                    }
                    else {
                        FZLog.d(TAG, "There was a problem sending offlineWorkout");
                    }
                }
            });
        }
    };

    /**
     * An existing id means the workout already exists on the server, so it is updated; otherwise
     * it is created. A failed send appends the workout to the cache again, so it is sent on a
     * later reconnect, after the workouts queued behind it.
     */
    protected void dispatchWorkout(final UserWorkoutFormObject userWorkoutFormObject){
        submitToExecutor(new Runnable() {
            @Override
            public void run() {
                JSONObject submissionJson = userWorkoutFormObject.getSubmissionJson();
                // Wraps the shared receiver so that a failed form is back in the cache before the
                // chain is told of the failure.
                ObjectReceiver<UserWorkoutObject> receiver = new ObjectReceiver<UserWorkoutObject>() {
                    @Override
                    public void onObjectReceived(UserWorkoutObject object) {
                        if (object == null) {
                            OfflineWorkoutsCache.getSharedInstance().append(userWorkoutFormObject);
                        }
                        workoutObjectReceiver.onObjectReceived(object);
                    }
                };
                if (userWorkoutFormObject.getId() != null) {
                    WorkoutRequest.updateWorkout(userWorkoutFormObject.getId(), submissionJson, receiver);
                }
                else{
                    WorkoutRequest.createWorkout(submissionJson, receiver);
                }
            }
        });
    }

    @Override
    public void internetConnectionChanged(final boolean connected) {
        submitToExecutor(new Runnable() {
            @Override
            public void run() {
                // A disconnect does nothing here, and Handler callbacks already posted keep their
                // schedule.
                if (connected) {

                    if (OfflineWorkoutsCache.getSharedInstance().getData().size() > 0) {

                        // Only the head is sent here. workoutObjectReceiver sends each following
                        // entry after a success.
                        dispatchWorkout(OfflineWorkoutsCache.getSharedInstance().remove(0, true));

                    }

                    // Do it again..
                    buildSyncOperations(0);
                    executeSyncOperation(0);
                    downloadExercises(0);
                }
            }
        });
    }

    /**
     * Switches all three delays. Active also runs each task at once. Inactive only changes the
     * delays, so callbacks already posted still fire at their old time and the sleep delays apply
     * from the next post; for example, the build task then waits 60 hours instead of one.
     */
    public void setActive(boolean active) {

        if (active) {
            mBuildSyncInterval = BUILD_SYNC_AWAKE_TIME;
            mExecuteSyncInterval = EXECUTE_SYNC_AWAKE_TIME;
            mDownloadExercisesInterval = DOWNLOAD_EXERCISES_AWAKE_TIME;

            buildSyncOperations(0);
            executeSyncOperation(0);
            downloadExercises(0);
        }
        else {
            mBuildSyncInterval = BUILD_SYNC_SLEEP_TIME;
            mExecuteSyncInterval = EXECUTE_SYNC_SLEEP_TIME;
            mDownloadExercisesInterval = DOWNLOAD_EXERCISES_SLEEP_TIME;

        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any start or bind call can submit work. submitToExecutor drops tasks
        // while this is null.
        executor = java.util.concurrent.Executors.newSingleThreadScheduledExecutor();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // new Handler() binds to the looper of the calling thread, here the main thread, so posted
        // runs happen there.
        buildSyncHandler = new Handler();
        executeSyncHandler = new Handler();
        downloadExercisesHandler = new Handler();

        buildSyncOperations(0);
        executeSyncOperation(0);
        downloadExercises(0);

        if (mResponder != null) {
            mResponder.onSyncStarted();
        }

        // Add listener for connection availablity
        NetworkReceiver.getSharedReceiver().addInternetConnectionChangedListener(this);

        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onStartCommand and these tasks again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregisters first, so a connection change can no longer restart the tasks on this
        // instance.
        NetworkReceiver.getSharedReceiver().removeInternetConnectionChangedListener(this);

        // A service that was only bound, never started, has no handlers.
        if (buildSyncHandler != null) {
            buildSyncHandler.removeCallbacksAndMessages(null);
            buildSyncHandler = null;
        }

        if (executeSyncHandler != null) {
            executeSyncHandler.removeCallbacksAndMessages(null);
            executeSyncHandler = null;
        }

        if (downloadExercisesHandler != null) {
            downloadExercisesHandler.removeCallbacksAndMessages(null);
            downloadExercisesHandler = null;
        }

        if (mResponder != null) {
            mResponder.onSyncEnded();
        }
        // Cleared so a destroyed service keeps no reference to the client.
        mResponder = null;
    }

    // If executor is null, this will fail silently and ignore the receiver
    private void submitToExecutor(Runnable runnableToSubmit) {
        if (executor != null) {
            executor.submit(runnableToSubmit);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }


    public void setResponder(SyncResponder mResponder) {
        this.mResponder = mResponder;
    }

    /**
     * Clearing pending callbacks first leaves at most one queued build run, so repeated triggers
     * collapse into one. A delay below 1 runs at once on the calling thread; when called from
     * internetConnectionChanged, that is the executor thread.
     */
    private void buildSyncOperations(long delay) {
        if (buildSyncHandler == null) {
            return;
        }

        buildSyncHandler.removeCallbacksAndMessages(null);

        if (delay < 1) {
            buildSyncOperationsDebounced();
            return;
        }

        buildSyncHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                buildSyncOperationsDebounced();
            }
        }, delay);
    }

    private void buildSyncOperationsDebounced() {

        // A run still waiting on callSync or its AsyncTask is not overlapped. This trigger is
        // retried after the current interval instead.
        if (isBuildingSyncOperations) {
            buildSyncOperations(mBuildSyncInterval);
            return;
        }
        isBuildingSyncOperations = true;

        AppRequest.callSync(new ObjectReceiver<SyncResponseObject>() {
            @Override
            public void onObjectReceived(final SyncResponseObject response) {

                // A failed request clears the flag and retries after the interval, leaving
                // last_modified as it was.
                if (response == null) {
                    isBuildingSyncOperations = false;
                    buildSyncOperations(mBuildSyncInterval);
                    return;
                }

                // Queue writes happen off the main thread. onPostExecute then runs on the main
                // thread to update prefs and reschedule.
                new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... voids) {
                        try {
                            // Queue the current plan if it was updated
                            if (response.getWorkoutPlanUpdated()) {
                                // Cast to int to match the integer ids held by the queue.
                                SyncQueueCache.getCurrentPlanCache().append((int) response.getWorkoutPlanId());
                            }

                            // Queue the returned workout ids for fetching
                            if (response.getWorkouts() != null) {
                                // Ids are appended behind any already queued, so earlier work is
                                // fetched first.
                                SyncQueueCache.getWorkoutCache().appendAll(response.getWorkouts());
                                Log.i(TAG, "workouts: " + SyncQueueCache.getWorkoutCache().size() + " : " + response.getWorkouts().size());
                            }


                            Log.i(TAG, "sync build done");
                        } catch (Exception e) {
                            Log.e(TAG, "" + e.getMessage());
                            Log.e(TAG, "" + Log.getStackTraceString(e));
                            return false;
                        }
                        return true;
                    }

                    @Override
                    protected void onPostExecute(Boolean queued) {
                        // A last_modified of 0 leaves the stored value unchanged. So does a
                        // queueing that threw, so the next sync asks for the same changes again.
                        if (queued && response.getLast_modified() != 0) {
                            StaticPrefs.putLong(getString(R.string.pref_last_modified), response.getLast_modified());
                        }

                        // The flag is cleared whether or not queueing succeeded, and the next
                        // build is posted one interval later.
                        isBuildingSyncOperations = false;
                        buildSyncOperations(mBuildSyncInterval);


                        // Always alert this method when finished
                        executeSyncOperation(mExecuteSyncInterval);
                    }
                }.execute();
            }
        });
    }

    /**
     * Same debounce pattern as buildSyncOperations, applied to the queue-draining task.
     */
    private void executeSyncOperation(long delay) {
        if (executeSyncHandler == null) {
            return;
        }

        executeSyncHandler.removeCallbacksAndMessages(null);

        if (delay < 1) {
            executeSyncOperationDebounced();
            return;
        }

        executeSyncHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                executeSyncOperationDebounced();
            }
        }, delay);
    }

    private void executeSyncOperationDebounced() {

        // The flag stays set until the in-flight page's onPostExecute clears it, so a trigger
        // arriving here just posts again.
        if (isExecutingSyncOperation) {
            executeSyncOperation(mExecuteSyncInterval);
            return;
        }
        isExecutingSyncOperation = true;


        // If the queue contains workout IDs, grab the next page of them,
        // then fetch and persist their contents to the DB
        if (SyncQueueCache.getWorkoutCache().size() > 0) {
            // Workout ids are drained before any exercise id. The flag stays set until the fetch
            // callback clears it.
            executeSyncOperationFetchWorkoutsWithIds();
            return;
        }

        // If the above method does not fire, lets just go with the next most important thing.
        // If it doesn't fire, no need to loop since we have no work to do. It will get reactivated if needed.
        if (SyncQueueCache.getExerciseCache().size() > 0) {
            executeSyncOperationFetchExercisesWithIds();
            return;
        }

        // Both queues are empty, so nothing is posted. The task idles until a build run, a
        // reconnect, a start or setActive(true) calls executeSyncOperation.
        isExecutingSyncOperation = false;
        Log.i(TAG, "sync operations done");



    }

    /**
     * Same debounce pattern. Unlike the other two tasks, its run does not post itself again, so
     * apart from the busy retry it runs on start, on reconnect and on setActive(true).
     */
    private void downloadExercises(long delay) {
        if (downloadExercisesHandler == null) {
            return;
        }

        downloadExercisesHandler.removeCallbacksAndMessages(null);

        if (delay < 1) {
            downloadExercisesDebounced();
            return;
        }

        downloadExercisesHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                downloadExercisesDebounced();
            }
        }, delay);
    }

    private void downloadExercisesDebounced() {

        if (isDownloadingExercises) {
            downloadExercises(mDownloadExercisesInterval);
            return;
        }
        // Set and cleared within this one synchronous call, on the caller's thread.
        isDownloadingExercises = true;


        // Find exercise ids used by plan workouts that are not stored locally yet
        String sql = "SELECT DISTINCT(pwe.exercise_id) FROM PlanWorkoutExerciseObject AS pwe WHERE pwe.exercise_id NOT IN (SELECT uid FROM ExerciseObject)";
        Cursor cursor = ActiveAndroid.getDatabase().rawQuery(sql, null);

        ArrayList<Integer> list = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                int id = cursor.getInt(0);
                list.add(id);
            } while (cursor.moveToNext());
        }
        cursor.close();

        // Prepended, so missing exercises are fetched before ids that were queued earlier.
        SyncQueueCache.getExerciseCache().prependAll(list);

        isDownloadingExercises = false;
    }

    private void executeSyncOperationFetchWorkoutsWithIds() {
        final SyncQueueCache queue = SyncQueueCache.getWorkoutCache();

        // takePageIds removes and saves the page up front. While the request is out, these ids
        // exist only in this list until success or returnPageIds.
        final ArrayList<Integer> ids = takePageIds(queue, REQUEST_MAX_IDS_COUNT);
        AppRequest.getWorkouts(new RequestCallback() {
            @Override
            public void done(final RequestResponse requestResponse, Throwable throwable, String tag) {

                // Success is judged only by whether the response data parses as a JSONArray of
                // objects; throwable is not read. A null response or data of another type throws
                // inside the try and marks the page as not parsed.
                new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... voids) {
                        Boolean bParseComplete = true;
                        try {
                            JSONArray data = (JSONArray) requestResponse.getData();

                            for (int i = 0; i < data.size(); i++) {
                                JSONObject jsonObject = data.getJSONObject(i);
                                Integer id = jsonObject.getInteger("id");

                                // Deleting the workout and its exercise rows before saving the
                                // parsed copy makes a re-fetch replace data rather than add to it.
                                // An exception part-way through leaves the items before it already
                                // saved.
                                new Delete().from(UserWorkoutObject.class).where("uid = " + id).execute();
                                new Delete().from(UserWorkoutExerciseObject.class).where("workout_id = " + id).execute();

                                UserWorkoutObject updatedWorkout = new UserWorkoutObject(jsonObject);
                                updatedWorkout.save();

                            }


                        } catch (Exception e) {
                            Log.e(TAG, "" + e.getMessage());
                            Log.e(TAG, "" + Log.getStackTraceString(e));
                            bParseComplete = false;
                        }

                        return bParseComplete;
                    }


                    @Override
                    protected void onPostExecute(Boolean parseComplete) {
                        if(!parseComplete) {
                            // The whole page goes back to the front of the queue and is retried
                            // next, including any items saved before the failure.
                            returnPageIds(queue, ids);
                        }

                        isExecutingSyncOperation = false;
                        // Clearing the flag before posting again lets the next page start after
                        // mExecuteSyncInterval, which is 100 ms while active.
                        executeSyncOperation(mExecuteSyncInterval);
                    }
                }.execute();
            }
        }, ids.toArray());

    }

    /**
     * Mirrors the workout fetch for the exercise queue. Here only ExerciseObject rows are deleted
     * and saved, since exercises have no child rows to clear.
     */
    private void executeSyncOperationFetchExercisesWithIds() {
        final SyncQueueCache queue = SyncQueueCache.getExerciseCache();

        final ArrayList<Integer> ids = takePageIds(queue, REQUEST_MAX_IDS_COUNT);
        AppRequest.getExercises(new RequestCallback() {
            @Override
            public void done(final RequestResponse requestResponse, Throwable throwable, String tag) {

                new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... voids) {
                        Boolean bParseComplete = true;
                        try {
                            JSONArray data = (JSONArray) requestResponse.getData();

                            for (int i = 0; i < data.size(); i++) {
                                JSONObject jsonObject = data.getJSONObject(i);
                                Integer id = jsonObject.getInteger("id");

                                new Delete().from(ExerciseObject.class).where("uid = " + id).execute();

                                ExerciseObject updatedExercise = new ExerciseObject(jsonObject);
                                updatedExercise.save();

                            }


                        } catch (Exception e) {
                            Log.e(TAG, "" + e.getMessage());
                            Log.e(TAG, "" + Log.getStackTraceString(e));
                            bParseComplete = false;
                        }

                        return bParseComplete;
                    }


                    @Override
                    protected void onPostExecute(Boolean parseComplete) {
                        if(!parseComplete) {
                            returnPageIds(queue, ids);
                        }

                        isExecutingSyncOperation = false;
                        executeSyncOperation(mExecuteSyncInterval);
                    }
                }.execute();
            }
        }, ids.toArray());

    }

    /**
     * Removes up to count ids from the head, each with remove(0, false), then calls save() once
     * after the loop. With 10 queued and count 25, the loop stops at 10, and an empty queue gives
     * an empty list.
     */
    private ArrayList<Integer> takePageIds(SyncQueueCache queue, int count) {
        ArrayList<Integer> list = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            if (queue.isEmpty()) break;
            list.add(queue.remove(0, false));
        }
        queue.save();
        return list;
    }

    /**
     * Prepending puts a failed page ahead of ids queued since, so it is the next page taken.
     */
    private void returnPageIds(SyncQueueCache queue, ArrayList<Integer> ids) {
        queue.prependAll(ids);
    }

}
