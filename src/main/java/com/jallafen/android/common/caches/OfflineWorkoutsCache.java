package com.jallafen.android.common.caches;

import com.activeandroid.annotation.Ignore;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.objects.forms.UserWorkoutFormObject;

import java.util.ArrayList;

/**
 * Workout forms logged while offline, in the order they were logged, waiting to be sent. Each is
 * kept across restarts as its id and its submission JSON, which is all sending needs.
 */
public class OfflineWorkoutsCache extends MultiObjectCache<ArrayList<UserWorkoutFormObject>, UserWorkoutFormObject> {

    private static OfflineWorkoutsCache sInstance;

    public static synchronized OfflineWorkoutsCache getSharedInstance() {
        if (sInstance == null) {
            sInstance = new OfflineWorkoutsCache();
        }
        return sInstance;
    }

    private OfflineWorkoutsCache() {
        super("offlineWorkouts", ArrayList.class);
    }

    @Override
    protected Object toJson(UserWorkoutFormObject form) {
        JSONObject json = new JSONObject();
        json.put("id", form.getId());
        json.put("submission", form.getSubmissionJson());
        return json;
    }

    @Override
    protected UserWorkoutFormObject fromJson(Object json) {
        JSONObject stored = (JSONObject) json;
        StoredWorkoutForm form = new StoredWorkoutForm(stored.getJSONObject("submission"));
        form.setId(stored.getString("id"));
        return form;
    }

    /**
     * A queued form read back from storage: it submits the JSON it was stored with. Like the form
     * itself it is no table.
     */
    @Ignore
    private static class StoredWorkoutForm extends UserWorkoutFormObject {

        private final JSONObject mSubmissionJson;

        StoredWorkoutForm(JSONObject submissionJson) {
            mSubmissionJson = submissionJson;
        }

        @Override
        public JSONObject getSubmissionJson() {
            return mSubmissionJson;
        }
    }
}
