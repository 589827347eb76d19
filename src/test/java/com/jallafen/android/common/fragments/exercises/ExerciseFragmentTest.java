/*
 * Tests the exercise detail screen opened from the recent-exercises list. It shows the name, the
 * total points across workouts, and a history grouped by day with per-set summaries and an
 * editable calories field. setUp adds two copies of the first stored workout. One is on the same
 * day with 100 squat points and one is three days earlier with 50, so the history has two days.
 * The expected total is 190 + 100 + 50 = 340.
 */
package com.jallafen.android.common.fragments.exercises;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.R;
import com.jallafen.android.common.TestApp;
import com.jallafen.android.common.activities.MainActivity;
import com.jallafen.android.common.objects.forms.UserWorkoutExerciseForm;

import org.joda.time.format.DateTimeFormat;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

import apistub.ApiServer;
import host.AppHost;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static com.jallafen.android.common.TestApp.text;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ExerciseFragmentTest {

    /** A copy of workout 1001 (Back Squat 190 points, Bench Press) with new ids, days earlier. */
    private static void copyWorkout(long id, int daysEarlier, long squatPoints) {
        JSONArray workouts = ApiServer.data().getJSONArray("workouts");
        // Serialising and parsing again gives an independent copy, so editing it leaves workout
        // 1001 unchanged.
        JSONObject w = JSON.parseObject(workouts.getJSONObject(0).toJSONString());
        w.put("id", id);
        // workout_date is in seconds: three days earlier subtracts 3 * 86400 = 259200.
        w.put("workout_date", w.getLongValue("workout_date") - daysEarlier * 86400L);
        JSONArray exercises = w.getJSONArray("blocks").getJSONObject(0).getJSONArray("workout_exercises");
        for (int i = 0; i < exercises.size(); i++) {
            // Exercise ids become id * 10 + index, e.g. 10030 and 10031 for workout 1003, so they
            // do not clash with the original's.
            exercises.getJSONObject(i).put("id", id * 10 + i);
            exercises.getJSONObject(i).put("workout_id", id);
        }
        // Index 0 of the first block is Back Squat.
        exercises.getJSONObject(0).put("total_points", squatPoints);
        workouts.add(w);
    }

    private MainActivity activity;

    @Before
    public void setUp() {
        TestApp.reset();
        copyWorkout(1003, 0, 100);
        copyWorkout(1004, 3, 50);
        TestApp.signIn("alex@example.com", "password1");
        activity = AppHost.launch(null).get();
    }

    @Test
    public void showsTheExerciseAndItsHistoryByDay() {
        // opened from the recent list, which holds the exercise locally (its thumbnail is empty)
        activity.getDrawerLayoutModule().replaceFragment(ExerciseRecentFragment.class, null, true, R.id.ContentView, "recent");
        AppHost.settle();
        StickyListHeadersListView recent = activity.findViewById(R.id.listView);
        for (int i = 0; i < recent.getAdapter().getCount(); i++) {
            // Rows are built straight from the adapter, not from laid-out children, so rows off
            // screen can be clicked too.
            View row = recent.getAdapter().getView(i, null, recent.getWrappedList());
            if ("Back Squat".equals(text(row.findViewById(R.id.nameTextView)))) {
                row.performClick();
            }
        }
        AppHost.settle();

        assertEquals("Back Squat", text(activity.findViewById(R.id.nameTextView)));
        assertEquals("Total Points: 340", text(activity.findViewById(R.id.pointsTextView)));
        ExpandableListView history = activity.findViewById(R.id.historyListView);
        ExpandableListAdapter adapter = history.getExpandableListAdapter();
        // Group 0 is the original day with workouts 1001 and 1003 (two children); group 1 is three
        // days earlier with only 1004.
        assertEquals(2, adapter.getGroupCount());
        assertEquals(2, adapter.getChildrenCount(0));
        assertEquals(1, adapter.getChildrenCount(1));
        // workout_date is in seconds; times 1000 gives the milliseconds the formatter expects.
        long day = ApiServer.data().getJSONArray("workouts").getJSONObject(0).getLongValue("workout_date") * 1000;
        assertEquals(DateTimeFormat.forPattern("EEEE - MMM d, yyyy").withLocale(Locale.US).print(day),
                text(adapter.getGroupView(0, false, null, history)));

        history.expandGroup(1);
        // The child of the earlier day is built after expanding its group.
        View row = adapter.getChildView(1, 0, true, null, history);
        assertEquals("3 sets: 8 reps x 225 lbs, 8 reps x 225 lbs, 6 reps x 225 lbs",
                text(row.findViewById(R.id.totalReps)));
        ViewGroup sets = row.findViewById(R.id.repsContainer);
        assertEquals(5, sets.getChildCount());
        // Index 4 of the reps container holds the summary of the last set.
        assertEquals("6 reps x 225 lbs", text(sets.getChildAt(4).findViewById(R.id.summarySetReps)));

        // Calories are edited on the expanded row; text that is no number is ignored
        View calories = row.findViewById(R.id.caloriesInput);
        assertEquals(View.VISIBLE, calories.getVisibility());
        EditText input = calories.findViewById(R.id.inputEditText);
        // The child item is the form behind the row; text typed in the calories input is written
        // to it.
        UserWorkoutExerciseForm form = (UserWorkoutExerciseForm) adapter.getChild(1, 0);
        input.setText("250");
        assertEquals(250, form.getTotalCalories());
        // Empty text is not a number, so the earlier 250 stays.
        input.setText("");
        assertEquals(250, form.getTotalCalories());
    }
}
