/*
 * Shows a workout plan named by the planIdOrSlug argument. On the first view creation it requests
 * the plan from the server and builds a PlanObject from the JSON. It queues that object for
 * storing in the background and copies its workouts into a list sorted by sort order. Both are
 * kept in fields, so a recreated view redraws without a new request. showPlan sets the title, the
 * description and the workout names. Tapping a workout fills a second list with that workout's
 * exercises, named from the local exercise table.
 */
package com.jallafen.android.common.fragments.plans;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.interfaces.CollectionReceiver;
import com.activeandroid.manager.SingleDBManager;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.R;
import com.jallafen.android.common.database.ExerciseManager;
import com.jallafen.android.common.database.PlanWorkoutManager;
import com.jallafen.android.common.fragments.AppFragment;
import com.jallafen.android.common.objects.exercise.ExerciseObject;
import com.jallafen.android.common.objects.plans.PlanObject;
import com.jallafen.android.common.objects.plans.PlanWorkoutExerciseObject;
import com.jallafen.android.common.objects.plans.PlanWorkoutObject;
import com.jallafen.android.common.requests.AppRequest;
import com.jallafen.android.common.requests.RequestHelper;
import com.jallafen.android.common.responses.AppRequestCallback;
import com.fuzz.android.powerinflater.bundle.PIArg;
import com.fuzz.android.powerinflater.view.PIView;
import com.fuzz.android.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A workout plan (by "planIdOrSlug"): fetched, parsed and stored as a PlanObject, its description
 * and its workouts in order; a tapped workout lists its exercises.
 */
public class PlanFragment extends AppFragment {

    @PIArg private String planIdOrSlug;

    @PIView private TextView descriptionTextView;
    @PIView private ListView workoutsListView;
    @PIView private ListView exercisesListView;

    private PlanObject plan;
    private List<PlanWorkoutObject> workouts;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This is set before super.onCreate so that planIdOrSlug is loaded from the arguments.
        setLoadArgs(true);
        super.onCreate(savedInstanceState);
        mLayout = R.layout.fragment_plan;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A view rebuilt after the response reuses the kept plan and its sorted workouts.
        if (plan != null) {
            showPlan();
            return;
        }
        AppRequest.execute(RequestHelper.PLANS, true, new AppRequestCallback<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Parsing queues the plan's workouts, their exercises and objectives for storing.
                plan = new PlanObject(response);
                // The screen keeps using the in-memory plan while the stored copy is written in
                // the background.
                SingleDBManager.getSharedInstance().addInBackground(plan);
                workouts = new ArrayList<>();
                // A plan without workouts gives an empty list, so showPlan still runs and lists
                // nothing.
                if (plan.getWorkouts() != null) {
                    workouts.addAll(plan.getWorkouts());
                }
                Collections.sort(workouts, new Comparator<PlanWorkoutObject>() {
                    @Override
                    public int compare(PlanWorkoutObject lhs, PlanWorkoutObject rhs) {
                        // The sort is ascending: sort orders 2, 0, 1 come out as 0, 1, 2.
                        return lhs.getSort_order() - rhs.getSort_order();
                    }
                });
                // The response can arrive after the view is destroyed; the fields are still kept
                // for the next view.
                if (getView() != null) {
                    showPlan();
                }
            }

            @Override
            public void onFailure(Throwable e, String message) {
                super.onFailure(e, message);
                // A failure that arrives after the fragment has left its activity shows no toast.
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), getString(R.string.generic_network_error), Toast.LENGTH_LONG).show();
                }
            }
        }, planIdOrSlug);
    }

    private void showPlan() {
        mTitle = plan.getName();
        // Rebuilding the menu is what puts the new title into the action bar.
        supportInvalidateOptionsMenu();
        descriptionTextView.setText(plan.getPlan_description());
        List<String> names = new ArrayList<>();
        for (PlanWorkoutObject workout : workouts) {
            names.add(workout.getName());
        }
        workoutsListView.setAdapter(new ArrayAdapter<>(workoutsListView.getContext(), android.R.layout.simple_list_item_1, names));
        workoutsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                // Positions line up with workouts because the names were built from that list in
                // order.
                showWorkout(workouts.get(position));
            }
        });
    }

    private void showWorkout(PlanWorkoutObject workout) {
        PlanWorkoutManager.getSharedInstance().fetchWorkoutExerciseForms(workout, new CollectionReceiver<PlanWorkoutExerciseObject>() {
            @Override
            public void onCollectionReceived(List<PlanWorkoutExerciseObject> exercises) {
                // The exercises can arrive after the view is gone, and then they are dropped.
                if (exercisesListView == null) {
                    return;
                }
                List<String> lines = new ArrayList<>();
                for (PlanWorkoutExerciseObject exercise : exercises) {
                    // Plan exercises carry only the exercise's id; its name comes from the stored
                    // exercise when there is one.
                    ExerciseObject stored = ExerciseManager.getSharedInstance().getObjectById(exercise.getExercise_id());
                    // Without a stored named exercise the line falls back to the id, for example
                    // "Exercise #42".
                    String line = stored != null && StringUtils.stringNotNullOrEmpty(stored.getName())
                            ? stored.getName() : "Exercise #" + exercise.getExercise_id();
                    // Sets and reps are added only when sets is non-empty, as in "Squat: 3 x 10".
                    if (StringUtils.stringNotNullOrEmpty(exercise.getSets())) {
                        line += ": " + exercise.getSets() + " x " + exercise.getReps();
                    }
                    lines.add(line);
                }
                exercisesListView.setAdapter(new ArrayAdapter<>(exercisesListView.getContext(), android.R.layout.simple_list_item_1, lines));
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The caret or drawer indicator follows "ShowBack" each time the screen returns to the
        // front.
        showDetailChrome();
    }
}
