package com.jallafen.android.common.database;

import android.database.Cursor;

import com.activeandroid.Cache;
import com.activeandroid.interfaces.CollectionReceiver;
import com.activeandroid.interfaces.ObjectReceiver;
import com.activeandroid.manager.DBManager;
import com.activeandroid.query.Select;
import com.activeandroid.runtime.DBRequest;
import com.activeandroid.runtime.DBRequestInfo;
import com.jallafen.android.common.objects.MuscleGroupObject;
import com.jallafen.android.common.objects.exercise.ExerciseObject;
import com.jallafen.android.common.requests.AppRequest;
import com.fuzz.android.network.RequestCallback;
import com.fuzz.android.network.RequestResponse;
import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ExerciseManager extends DBManager<ExerciseObject> {

    // region Static Properties

    protected static ExerciseManager manager;

    // endregion

    /**
     * Shared instance of the ExerciseManager class
     * @return singleton instance of the manager
     */
    public static ExerciseManager getSharedInstance() {
        // Created on the first call; every later call returns this same instance.
        if(manager == null)
            manager = new ExerciseManager();
        return manager;
    }

    /**
     * Constructor for the ExerciseManager class
     */
    public ExerciseManager() { super(ExerciseObject.class); }

    /**
     * Handles what to do if the requested object is not available in the database
     *
     * @param ids the id of the object that is being requested
     */
    @Override
    public void requestObject(final ObjectReceiver<ExerciseObject> objectReceiver, final Object... ids) {
        // Fetches from the server by the first id only. That id's text must parse as a long, and
        // an empty ids array fails here before any request is made.
        AppRequest.getExercises(new RequestCallback() {
            @Override
            public void done(RequestResponse response, Throwable error, String errorType) {
                // Once the fetched exercises are saved, the receiver is given the local lookup for
                // the same ids, not the response data.
                getSharedInstance().addAllInBackground(ExerciseObject.class, response.getData(), new CollectionReceiver<ExerciseObject>() {
                    @Override
                    public void onCollectionReceived(List<ExerciseObject> saved) {
                        // The receiver is optional; without one the call only stores the fetched
                        // exercises.
                        if(objectReceiver != null)
                            objectReceiver.onObjectReceived(getObjectById(ids));
                    }
                });
            }
        }, Long.valueOf(ids[0].toString()));
    }

    /**
     * Returns a sorted collection of ExerciseObjects matching the selected muscle group
     * @param mMuscleGroup the muscle group to filter by
     * @param collectionReceiver a call back to be executed upon completion
     */
    public void fetchAllWithMuscleGroupSort(final MuscleGroupObject mMuscleGroup,
                                            final CollectionReceiver<ExerciseObject> collectionReceiver) {

        // mMuscleGroup must be non-null, since getId() is called inside the background task.
        processOnBackground(new DBRequest(DBRequestInfo.create("fetch musclegroup: " + mMuscleGroup, DBRequest.PRIORITY_UI)) {
            @Override
            public void run() {
                final List<ExerciseObject> list = getAllWithColumnValue("primary_muscle_group_id", mMuscleGroup.getId());
                // Sorts in place using ExerciseObject's natural ordering, before the list reaches
                // the UI thread.
                Collections.sort(list);

                if(collectionReceiver != null) {
                    processOnForeground(new Runnable() {
                        @Override
                        public void run() {
                            collectionReceiver.onCollectionReceived(list);
                        }
                    });
                }
            }
        });
    }

    /**
     * Gets a member instance of the ExerciseObject by ID
     *
     * @param columns the values to find the ExerciseObject by
     * @return an instance of the desired ExerciseObject
     */
    @Override
    public ExerciseObject getObjectById(Object... columns) {
        // Matches the given values against the "uid" column.
        return getObjectById(new String[]{"uid"}, columns);
    }

    /**
     * Method to return a list of exercise ids that do not have full objects associated with them
     * @param ids List<Integer> of the unique ids for which we should find missing objects
     * @return the list of ids to retrieve
     */
    public List<Integer> missingExerciseIds(List<Integer> ids) {
        // if the list of ids is empty or null return an empty list
        if(ids == null || ids.size() < 1)
            return new ArrayList<Integer>();

        // build comma separated string of exercise id's
        String exerciseIds = Joiner.on(",").join(ids);

        //query db for these exercise id's
        String sql = new Select("uid").from(ExerciseObject.class).where("uid IN (" + exerciseIds + ")").toSql();
        // The ids are Integers, so the IN clause holds only numbers joined by commas.
        Cursor cursor = Cache.openDatabase().rawQuery(sql, null);

        // query all exercise ids in one query, rather than n queries
        List<Integer> foundExercises = new ArrayList<Integer>();

        // do/while after moveToFirst reads the first row too; an empty result skips the loop.
        if (cursor.moveToFirst()) {
            do {
                int id = cursor.getInt(cursor.getColumnIndex("uid"));
                foundExercises.add(id);
            } while(cursor.moveToNext());
        }
        // Closed before the difference step; nothing reads the cursor after this.
        cursor.close();

        // get difference between the exercises we wanted to query and the exercises that we actually found
        List<Integer> missingExercises = new ArrayList<Integer>(ids);
        // Keeps the input order and duplicates of missing ids. For example, ids [1,2,3,1] with [2]
        // found gives [1,3,1].
        missingExercises.removeAll(foundExercises);

        //return list of missing exercises
        return missingExercises;
    }
}
