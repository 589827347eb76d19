/*
 * Tests the recent-exercises list in two modes. It is a picker when given selectedExerciseIds and
 * delegateTagName, and a browser when given no arguments. When picking, checkboxes select rows,
 * the search narrows them, and Done hands the selection to the fragment found under that tag
 * before closing. Picker is added under the tag picker in setUp so that lookup finds it. When
 * browsing, the checkboxes are hidden and a tap opens the exercise.
 */
package com.jallafen.android.common.fragments.exercises;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.SearchView;

import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.R;
import com.jallafen.android.common.TestApp;
import com.jallafen.android.common.activities.MainActivity;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import apistub.ApiServer;
import host.AppHost;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ExerciseRecentFragmentTest {

    /** The screen that opened the picker: keeps what it is handed. */
    public static class Picker extends Fragment implements ScreenDataSourceAdapter.SelectionDelegate {
        /**
         * Each call adds action, type and value joined by single spaces.
         */
        final List<String> handed = new ArrayList<>();

        @Override
        public void selected(String action, String type, String value) {
            handed.add(action + " " + type + " " + value);
        }
    }

    private MainActivity activity;
    /**
     * JUnit makes a new test instance per test, so every test gets a fresh Picker with an empty
     * list.
     */
    private Picker picker = new Picker();

    @Before
    public void setUp() {
        TestApp.reset();
        // Bench Press (exercise 1) was logged an hour after Back Squat (2) in workout 1001; Running
        // (7) a day later.
        JSONObject bench = ApiServer.data().getJSONArray("workouts").getJSONObject(0)
                .getJSONArray("blocks").getJSONObject(0).getJSONArray("workout_exercises").getJSONObject(1);
        // created_at is in seconds: 3600 more puts Bench Press an hour after Back Squat, so the
        // newest-first list reads Running, Bench Press, Back Squat.
        bench.put("created_at", bench.getLongValue("created_at") + 3600);
        TestApp.signIn("alex@example.com", "password1");
        activity = AppHost.launch(null).get();
        // commitNow adds the fragment synchronously, so it is registered before the recent list
        // looks it up.
        activity.getSupportFragmentManager().beginTransaction().add(picker, "picker").commitNow();
    }

    private void open(Bundle args) {
        activity.getDrawerLayoutModule().replaceFragment(ExerciseRecentFragment.class, args, true, R.id.ContentView, "recent");
        AppHost.settle();
    }

    private StickyListHeadersListView list() {
        return activity.findViewById(R.id.listView);
    }

    private View row(int i) {
        // A fresh view is built on every call, so checkbox state read from it comes from the
        // adapter's data, not from an earlier view.
        return list().getAdapter().getView(i, null, list().getWrappedList());
    }

    private String names() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            names.add(TestApp.text(row(i).findViewById(R.id.nameTextView)));
        }
        return String.join(",", names);
    }

    /** Opened to pick, with nothing selected yet, for the "picker" delegate. */
    private static Bundle pickerArgs() {
        Bundle args = new Bundle();
        args.putSerializable("selectedExerciseIds", new ArrayList<Long>());
        args.putString("delegateTagName", "picker");
        return args;
    }

    @Test
    public void picksRecentExercisesAndHandsThemToTheDelegate() {
        open(pickerArgs());
        assertEquals("Running,Bench Press,Back Squat", names());

        row(0).findViewById(R.id.selectedCheckBox).performClick();
        row(2).findViewById(R.id.selectedCheckBox).performClick();
        // Running is checked then unchecked, leaving Back Squat (exercise 2) as the only
        // selection.
        row(0).findViewById(R.id.selectedCheckBox).performClick();
        AppHost.settle();
        assertEquals("1 Selected", activity.getActionBar().getTitle());
        assertTrue(((android.widget.CheckBox) row(2).findViewById(R.id.selectedCheckBox)).isChecked());

        // Search by name or other names ("Barbell Bench"), shortest name first
        ((SearchView) TestApp.menu(activity).findItem(R.id.search).getActionView()).setQuery("a", false);
        AppHost.settle();
        // Running is dropped; Bench Press stays through its other name, and Back Squat (10
        // letters) comes before Bench Press (11).
        assertEquals("Back Squat,Bench Press", names());

        TestApp.clickMenuItem(activity, R.id.done);
        // Done hands action add, type exercises and the id 2 of Back Squat; the selection survived
        // the search.
        assertEquals("[add exercises 2]", picker.handed.toString());
        // The list is removed after Done, so its tag is no longer found.
        assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag("recent"));
    }

    @Test
    public void doneWithNothingPickedOnlyCloses() {
        open(pickerArgs());
        TestApp.clickMenuItem(activity, R.id.done);
        // With nothing selected the delegate is not called at all.
        assertTrue(picker.handed.isEmpty());
        assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag("recent"));
    }

    @Test
    public void browsingOpensTheTappedExercise() {
        open(null);
        // In browse mode the selection checkboxes are hidden.
        assertEquals(View.GONE, row(1).findViewById(R.id.selectedCheckBox).getVisibility());
        row(1).performClick();
        AppHost.settle();
        assertEquals("Bench Press", TestApp.text(activity.findViewById(R.id.nameTextView)));
    }
}
