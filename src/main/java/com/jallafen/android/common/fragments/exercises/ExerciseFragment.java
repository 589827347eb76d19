/*
 * Shows one exercise, named by an id or a slug argument. onViewCreated shows the locally stored
 * history as soon as an id is known, then asks Exercise.show for the exercise, preferring a cached
 * response. When the exercise arrives, its name, title and history are shown if the view still
 * exists. The fetched exercise stays in a field, so a recreated view shows it without a new
 * request.
 */
package com.jallafen.android.common.fragments.exercises;

import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.exercise.ExerciseHistoryExpandableAdapter;
import com.jallafen.android.common.fragments.AppFragment;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.services.Api;
import com.fuzz.android.powerinflater.bundle.PIArg;
import com.fuzz.android.powerinflater.view.PIView;

import org.jdeferred.DoneCallback;

/**
 * One exercise (by "exerciseId" or "exerciseSlug"): its name, and the user's history of it grouped
 * by day with the total points earned.
 */
public class ExerciseFragment extends AppFragment {

    @PIArg private Long exerciseId;
    @PIArg private String exerciseSlug;

    @PIView private TextView nameTextView;
    @PIView private TextView pointsTextView;
    @PIView private ExpandableListView historyListView;

    private Exercise exercise;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setLoadArgs(true);
        super.onCreate(savedInstanceState);
        mLayout = R.layout.fragment_exercise;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A view rebuilt after the fetch, for example on return from the back stack, reuses the
        // kept exercise.
        if (exercise != null) {
            showExercise();
            return;
        }
        // The history is stored locally, so with an id it shows before the exercise arrives.
        if (exerciseId != null) {
            showHistory(exerciseId);
        }
        // The id wins when both arguments are given.
        Object idOrSlug = exerciseId != null ? exerciseId : exerciseSlug;
        Exercise.show(idOrSlug, null, Api.HTTPCachePolicy.PriorityCache).done(new DoneCallback() {
            @Override
            public void onDone(Object result) {
                exercise = (Exercise) ((Api.ApiResponse) result).getResult();
                // The answer may come after the view is gone; then only the field is set, for the
                // next view.
                if (getView() != null) {
                    showExercise();
                }
            }
        });
    }

    private void showExercise() {
        mTitle = exercise.getName();
        nameTextView.setText(exercise.getName());
        showHistory(exercise.getExerciseId());
        supportInvalidateOptionsMenu();
    }

    private void showHistory(Long id) {
        // An existing adapter means this view already shows the history. Without this check, the
        // id-based call and the later call would build it twice.
        if (historyListView.getExpandableListAdapter() != null) {
            return;
        }
        ExerciseHistoryExpandableAdapter history = new ExerciseHistoryExpandableAdapter(String.valueOf(id));
        historyListView.setAdapter(history);
        // The total points are read from the adapter as soon as it is built.
        pointsTextView.setText(getString(R.string.exercise_total_points, history.getPoints()));
    }

    @Override
    public void onResume() {
        super.onResume();
        showDetailChrome();
    }
}
