/*
 * Shows the exercises the user did most recently and lets them either open one or, in selection
 * mode, pick several and hand them back to another screen. Loading runs in a chain inside the
 * inner data source. It fetches recent user workouts, then every workout's exercise entries in
 * parallel, keeps one entry per exercise with the newest first, then fetches each exercise in
 * parallel. The loaded list is filtered by the search query and turned into one section of row
 * maps for the list view. Row taps and toggles come back through selected(), and Done forwards the
 * joined ids to the delegate fragment and pops this screen. The fragment and its data source share
 * one selectedExerciseIds list, so toggles made by the adapter show in the fragment's title count.
 */
package com.jallafen.android.common.fragments.exercises;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.alibaba.fastjson.JSONArray;
import com.crashlytics.android.Crashlytics;
import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.fragments.ContentFragment;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.models.UserWorkout;
import com.jallafen.android.common.models.UserWorkoutBlockExercise;
import com.jallafen.android.common.services.Api;
import com.jallafen.android.common.services.Settings;
import com.jallafen.android.common.views.exercises.ExerciseGroupExerciseCellView;
import com.fuzz.android.powerinflater.bundle.PIArg;
import com.fuzz.android.powerinflater.menuitem.PIMenuMethod;
import com.fuzz.android.powerinflater.view.PIView;
import com.fuzz.android.powerinflater.view.PowerInflater;
import com.fuzz.android.util.StringUtils;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.Deferred;
import org.jdeferred.DeferredManager;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DefaultDeferredManager;
import org.jdeferred.impl.DeferredObject;
import org.jdeferred.multiple.MultipleResults;
import org.jdeferred.multiple.OneResult;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ExerciseRecentFragment extends ContentFragment {

    /**
     * List with sticky section headers; its adapter is the ExerciseRecentDataSource held in the
     * inherited adapter field.
     */
    @PIView private StickyListHeadersListView listView;

    /**
     * Tag of the fragment that receives any selection this screen does not handle itself,
     * including the final "add" of chosen exercises.
     */
    @PIArg private String delegateTagName;
    /**
     * Null means browsing mode: rows open an exercise and no Done item is shown. Non-null means
     * selection mode, and this same list object is passed to the data source and changed there.
     */
    @PIArg private ArrayList<Long> selectedExerciseIds;

    /**
     * Used both as the tracked screen name and as the Crashlytics log line.
     */
    private static final String TAG = "ExerciseRecentFragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate, with the title left empty until data arrives and
        // updateNavbarUi sets it.
        setLoadArgs(true);
        super.onCreate(savedInstanceState);
        setShowSearch(true);
        mLayout = R.layout.fragment_exercise_recent;
        mTitle = "";
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The i18n formatter fills the %{exercise.other} placeholder, so the empty message uses
        // the configured plural word for exercises.
        emptyTextView.setText(Settings.getInstance().getI18n().format("No Recent %{exercise.other} Found"));

        // If the view is rebuilt while the adapter already holds loaded exercises, it is
        // reattached and the UI refreshed, with no refetch.
        if (adapter != null && adapter.canShowData()) {
            listView.setAdapter((ExerciseRecentDataSource)adapter);
            updateMainUi();
        } else {
            initDataSource();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows the back caret and hides the main activity's bottom bar for this screen.
        showBackCaret();
        getMainActivity().hideBottomBar();

        // Screen view tracking
        TagManager tagManager = TagManager.getInstance(getContext());
        DataLayer dataLayer = tagManager.getDataLayer();
        // Pushes a screenView event carrying TAG to the Tag Manager data layer.
        dataLayer.pushEvent("screenView", DataLayer.mapOf("screenName", TAG));
        Crashlytics.log(TAG);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // No menu items are added while the navigation drawer is open.
        if (getMainActivity().isDrawerOpen()) return;

        // The Done item only exists in selection mode, and it is always shown in the action bar
        // with its text.
        if (selectedExerciseIds != null) {
            menu.add(0, R.id.done, 0, getString(R.string.done)).setIcon(R.drawable.ic_white_check).setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        // Routes the menu's item clicks through PowerInflater to this fragment's annotated menu
        // methods, such as onMenuItemClickDone.
        PowerInflater.setNativeOnMenuItemClicks(this, getActivity(), menu);
    }

    @Override
    protected void onQuery(String query) {
        super.onQuery(query);

        // Queries typed before the exercises load are not applied here; once data is present,
        // setQuery refilters and rebuilds the rows.
        if (adapter != null && adapter.canShowData()) {
            ExerciseRecentDataSource exerciseRecentDataSource = (ExerciseRecentDataSource)adapter;
            exerciseRecentDataSource.setQuery(query);
        }
    }

    @Override
    protected void onSearchAction(boolean isOpen) {
        // Closing the search view rebuilds the menu, which updateNavbarUi skips while search is
        // open.
        if (!isOpen) supportInvalidateOptionsMenu();
    }

    @PIMenuMethod
    private void onMenuItemClickDone() {
        // With search open, Done only collapses the search and does not finish the selection.
        if (mSearchView != null && isSearchViewOpen) {
            search.collapseActionView();
            supportInvalidateOptionsMenu();
        } else if (selectedExerciseIds != null && selectedExerciseIds.size() > 0) {
            // Ids are joined with commas, so a list of 12 and 34 becomes "12,34". Action "add" is
            // not handled locally and goes to the delegate fragment. The inclusive pop then
            // removes this fragment's back-stack entry.
            selected("add", "exercises", StringUtils.join(new ArrayList(selectedExerciseIds), ","));
            getFragmentManager().popBackStack(getTag(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else {
            // With nothing selected, Done just closes the screen without notifying the delegate.
            getFragmentManager().popBackStack(getTag(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    @Override
    protected void updateMainUi() {
        super.updateMainUi();

        // Title and search hint are set only after exercises have loaded.
        if (adapter != null && adapter.canShowData()) {
            updateNavbarUi();
            updateSearchUi();
        }
    }

    private void updateNavbarUi() {
        if (selectedExerciseIds != null && selectedExerciseIds.size() > 0) {
            // With three ids selected, the title reads "3 Selected".
            mTitle = selectedExerciseIds.size() + " Selected";
        } else {
            mTitle = "Recent";
        }

        // While search is open the menu is not rebuilt; onSearchAction does it when the search
        // closes.
        if (!isSearchViewOpen) supportInvalidateOptionsMenu();
    }

    private void updateSearchUi() {
        mSearchHint = Settings.getInstance().getI18n().format("Search Recent %{exercise.other}");
        supportInvalidateOptionsMenu();
    }

    @Override
    public void selected(String action, String type, String value) {
        // Opens the exercise detail screen. The row's value must be a numeric id, or
        // Long.parseLong throws NumberFormatException.
        if (action.equals("view") && type.equals("exercise")) {
            Bundle args = new Bundle();
            args.putLong("exerciseId", Long.parseLong(value));
            replaceFragment(ExerciseFragment.class, args, true, getString(R.string.tag_exercise));
        } else if (action.equals("toggle") && type.equals("exercise")) {
            // Toggling needs loaded data and selection mode, because the data source reads and
            // changes selectedExerciseIds. updateNavbarUi then refreshes the count in the title.
            ExerciseRecentDataSource exerciseRecentDataSource = (ExerciseRecentDataSource)adapter;
            exerciseRecentDataSource.toggleExerciseWithId(Long.parseLong(value));
            updateNavbarUi();
        } else {
            // Any other action is passed to the fragment found by delegateTagName, which must
            // implement SelectionDelegate. If no fragment has that tag, the selection is dropped.
            ScreenDataSourceAdapter.SelectionDelegate delegate = (ScreenDataSourceAdapter.SelectionDelegate)getFragmentManager().findFragmentByTag(delegateTagName);
            if (delegate != null) delegate.selected(action, type, value);
        }
    }

    /*
     * Data
     */

    protected void initDataSource() {
        // The fragment is both the data-source delegate and the selection delegate. Passing
        // selectedExerciseIds shares the list rather than copying it.
        adapter = new ExerciseRecentDataSource(listView.getContext(), this, this, selectedExerciseIds);
        listView.setAdapter((ExerciseRecentDataSource)adapter);
    }

    /*
     * Fragment.DataSource
     */

    private class ExerciseRecentDataSource extends ScreenDataSourceAdapter implements StickyListHeadersAdapter, ScreenDataSourceAdapter.SelectionDelegate {

        /**
         * Distinct powers of two, one for each stage of the load chain, passed to the inherited
         * loading, loaded and failed helpers.
         */
        private static final int DATA_SOURCE_REQUEST_USER_WORKOUTS          = 1;
        private static final int DATA_SOURCE_REQUEST_USER_WORKOUT_EXERCISES = 2;
        private static final int DATA_SOURCE_REQUEST_EXERCISES              = 4;

        /**
         * Last query applied; the empty string is used after each load.
         */
        private String                query;

        private List<Long>            selectedExerciseIds;
        /**
         * Null until the exercise stage finishes; canShowData depends on it. It stays null when
         * there are no recent workouts or exercises.
         */
        private List<Exercise>        allExercises;
        /**
         * Rows shown, in display order; the row indexes used by select and deselect refer to this
         * list.
         */
        private List<Exercise>        filteredExercises;

        public ExerciseRecentDataSource(Context context, ScreenDataSourceDelegate dataSourceDelegate, SelectionDelegate selectionDelegate, List<Long> selectedExerciseIds) {
            super(context, dataSourceDelegate, selectionDelegate);

            this.selectedExerciseIds = selectedExerciseIds;

            // Request data shortly after construction.
            Runnable runnable = new Runnable() {
                @Override
                public void run() { requestData(); }
            };
            // Posting to the current thread's Handler runs requestData on a later message, after
            // initDataSource has stored this adapter and attached it to the list.
            new Handler().postDelayed(runnable, 10);
        }

        public void setQuery(final String query) {
            this.query = query;

            // An empty query shows every loaded exercise, and an empty list if none are loaded.
            if (StringUtils.stringNullOrEmpty(query)) {
                filteredExercises = allExercises != null ? new ArrayList(allExercises) : new ArrayList<Exercise>();
            } else {
                // Matches case-insensitively on name or other names. A non-empty query needs
                // allExercises loaded, which onQuery ensures through canShowData.
                filteredExercises = new ArrayList(Collections2.filter(allExercises, new Predicate<Exercise>() {
                    @Override
                    public boolean apply(Exercise exercise) {
                        if (exercise.getName() != null && exercise.getName().toLowerCase().contains(query.toLowerCase())) {
                            return true;
                        } else if (exercise.getOtherNames() != null && exercise.getOtherNames().toLowerCase().contains(query.toLowerCase())) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                }));
                // Sorts matches by trimmed name length, shortest first. For query "press", "Leg
                // Press" (9) comes before "Dumbbell Bench Press" (20). The sort is stable, so
                // names of equal length keep their recency order.
                Collections.sort(filteredExercises, new Comparator<Exercise>() {
                    @Override
                    public int compare(Exercise lhs, Exercise rhs) {
                        String l = lhs.getName().trim();
                        String r = rhs.getName().trim();
                        return Integer.valueOf(l.length()).compareTo(r.length());
                    }
                });
            }

            // Rebuilds the sections from filteredExercises.
            generateViewModel();
        }

        /*
         * DataSource
         */

        @Override
        public void requestData() {
            // Entry point of the chain: user workouts, then workout exercises, then exercises.
            requestUserWorkouts();
        }

        private void requestUserWorkouts() {
            // Ignores a repeat call while this stage is still in flight.
            if (isLoading(DATA_SOURCE_REQUEST_USER_WORKOUTS)) return;

            setLoading(DATA_SOURCE_REQUEST_USER_WORKOUTS);
            clearLoaded(DATA_SOURCE_REQUEST_USER_WORKOUTS);
            clearFailed(DATA_SOURCE_REQUEST_USER_WORKOUTS);

            notifyDelegateRequestStarted("userWorkouts");

            // Asks for 10 workouts per page; only this first response is used, which limits how
            // far back "recent" goes.
            Map<String, Object> params = new HashMap<String, Object>() {{ put("per", 10); }};

            Promise promise = UserWorkout.index(params, Api.HTTPCachePolicy.PriorityFresh);
            promise.done(new DoneCallback() {
                @Override
                public void onDone(Object result) {
                    clearLoading(DATA_SOURCE_REQUEST_USER_WORKOUTS);
                    setLoaded(DATA_SOURCE_REQUEST_USER_WORKOUTS);

                    Api.ApiResponse response = (Api.ApiResponse)result;
                    List<UserWorkout> userWorkouts = (List<UserWorkout>)response.getResult();
                    // Starts the next stage before the data-updated notification for this stage is
                    // sent.
                    processUserWorkoutsResponse(userWorkouts);

                    notifyDelegateDataUpdated("userWorkouts");
                }
            }).fail(new FailCallback() {
                @Override
                public void onFail(Object result) {
                    // On failure the chain stops here, and neither later stage is started.
                    clearLoading(DATA_SOURCE_REQUEST_USER_WORKOUTS);
                    setFailed(DATA_SOURCE_REQUEST_USER_WORKOUTS);
                }
            }).always(new AlwaysCallback() {
                @Override
                public void onAlways(Promise.State state, Object resolved, Object rejected) {
                    // Runs on success and failure alike, so the delegate always sees the request
                    // resolve.
                    notifyDelegateRequestResolved("userWorkouts");
                }
            });
        }

        private void processUserWorkoutsResponse(List<UserWorkout> userWorkouts) {
            // Collections2.transform returns a lazy view; it is copied into an ArrayList before
            // being passed on.
            Collection userWorkoutIds = Collections2.transform(userWorkouts, new Function<UserWorkout, Long>() {
                @Override
                public Long apply(UserWorkout input) {
                    return input.getUserWorkoutId();
                }
            });
            requestUserWorkoutExercises(new ArrayList(userWorkoutIds));
        }

        private void requestUserWorkoutExercises(List<Long> userWorkoutIds) {
            if (isLoading(DATA_SOURCE_REQUEST_USER_WORKOUT_EXERCISES)) return;

            // With no workouts, the exercise stage is reached with null, which leaves allExercises
            // null.
            if (userWorkoutIds == null || userWorkoutIds.size() < 1) {
                requestExercises(null);
                return;
            }

            List<Promise> promises = new ArrayList<Promise>();

            // One GET is started per workout before the loading flag for this stage is set.
            for (Long userWorkoutId : userWorkoutIds) {
                Promise promise = requestUserWorkoutExercises(userWorkoutId);
                promises.add(promise);
            }

            setLoading(DATA_SOURCE_REQUEST_USER_WORKOUT_EXERCISES);
            clearLoaded(DATA_SOURCE_REQUEST_USER_WORKOUT_EXERCISES);
            clearFailed(DATA_SOURCE_REQUEST_USER_WORKOUT_EXERCISES);

            notifyDelegateRequestStarted("userWorkoutExercises");

            DeferredManager dm = new DefaultDeferredManager();
            Promise[] promiseArray = new Promise[promises.size()];
            promiseArray = promises.toArray(promiseArray);

            // The combined promise resolves once every workout request succeeds and fails as soon
            // as any one of them is rejected.
            Promise allPromise = dm.when(promiseArray);
            allPromise.done(new DoneCallback<MultipleResults>() {
                @Override
                public void onDone(MultipleResults results) {
                    List<UserWorkoutBlockExercise> userWorkoutBlockExercises = new ArrayList<UserWorkoutBlockExercise>();

                    for (OneResult singleResult : results) {
                        Api.ApiResponse response = (Api.ApiResponse)singleResult.getResult();
                        // Each response body is expected to be a JSON array of block-exercise
                        // objects, and all of them are merged into one list.
                        JSONArray blockExercises = (JSONArray)response.getJson();

                        for (int i = 0; i < blockExercises.size(); i++) {
                            userWorkoutBlockExercises.add(new UserWorkoutBlockExercise(blockExercises.getJSONObject(i)));
                        }
                    }

                    // Loading is cleared before processing, because processing starts the exercise
                    // stage right away.
                    clearLoading(DATA_SOURCE_REQUEST_USER_WORKOUT_EXERCISES);
                    setLoaded(DATA_SOURCE_REQUEST_USER_WORKOUT_EXERCISES);
                    processUserWorkoutExercisesResponse(userWorkoutBlockExercises);
                    notifyDelegateDataUpdated("userWorkoutExercises");
                }
            }).fail(new FailCallback() {
                @Override
                public void onFail(Object results) {
                    // Marked failed; the always callback clears loading so the stage can be
                    // requested again.
                    setFailed(DATA_SOURCE_REQUEST_USER_WORKOUT_EXERCISES);
                }
            }).always(new AlwaysCallback() {
                @Override
                public void onAlways(Promise.State state, Object resolvedResults, Object rejectedResults) {
                    clearLoading(DATA_SOURCE_REQUEST_USER_WORKOUT_EXERCISES);
                    notifyDelegateRequestResolved("userWorkoutExercises");
                }
            });
        }

        private Promise requestUserWorkoutExercises(final Long userWorkoutId) {
                // Wraps the callback-based Api.get in a Deferred. A throwable rejects it;
                // otherwise the raw response resolves it.
                final Deferred deferred = new DeferredObject<>();
                Map<String, Object> params = new HashMap<String, Object>() {{
                    put("workout_id", userWorkoutId);
                    // fetch_all is sent as the string "true".
                    put("fetch_all", "true");
                }};

                String url = Application.getInstance().getString(R.string.api_base_url) + "/workout_exercises";
                Api.getInstance().get(url, params, Api.HTTPCachePolicy.XOR, new Api.ApiResolvedCallback() {
                    @Override
                    public void onResolved(Throwable throwable, Api.ApiResponse response) {
                        if (throwable != null) {
                            deferred.reject(throwable);
                        } else {
                            deferred.resolve(response);
                        }
                    }
                });

                return deferred.promise();
        }

        private void requestExercises(List<Long> exerciseIds) {
            if (isLoading(DATA_SOURCE_REQUEST_EXERCISES)) return;

            // Null or empty ids store a null exercise list, so canShowData stays false and the
            // empty state remains.
            if (exerciseIds == null || exerciseIds.size() < 1) {
                processExercisesResponse(null);
                return;
            }

            List<Promise> promises = new ArrayList<Promise>();

            for (Long exerciseId : exerciseIds) {
                // One show request per exercise id, in recency order.
                Promise promise = Exercise.show(exerciseId, null, Api.HTTPCachePolicy.XOR);
                promises.add(promise);
            }

            setLoading(DATA_SOURCE_REQUEST_EXERCISES);
            clearLoaded(DATA_SOURCE_REQUEST_EXERCISES);
            clearFailed(DATA_SOURCE_REQUEST_EXERCISES);

            notifyDelegateRequestStarted("exercises");

            DeferredManager dm = new DefaultDeferredManager();
            Promise[] promiseArray = new Promise[promises.size()];
            promiseArray = promises.toArray(promiseArray);

            Promise allPromise = dm.when(promiseArray);
            allPromise.done(new DoneCallback<MultipleResults>() {
                @Override
                public void onDone(MultipleResults results) {
                    List<Exercise> exercises = new ArrayList<Exercise>();

                    // Results are read in the order of the promise array, so exercises keep the
                    // newest-first order built from the block exercises.
                    for (OneResult singleResult : results) {
                        Api.ApiResponse response = (Api.ApiResponse)singleResult.getResult();
                        Exercise exercise = (Exercise)response.getResult();
                        exercises.add(exercise);
                    }

                    clearLoading(DATA_SOURCE_REQUEST_EXERCISES);
                    setLoaded(DATA_SOURCE_REQUEST_EXERCISES);
                    processExercisesResponse(exercises);
                    notifyDelegateDataUpdated("exercises");
                }
            }).fail(new FailCallback() {
                @Override
                public void onFail(Object results) {
                    // One failed exercise fetch fails the whole stage, and no partial list is
                    // shown.
                    setFailed(DATA_SOURCE_REQUEST_EXERCISES);
                }
            }).always(new AlwaysCallback() {
                @Override
                public void onAlways(Promise.State state, Object resolvedResults, Object rejectedResults) {
                    clearLoading(DATA_SOURCE_REQUEST_EXERCISES);
                    notifyDelegateRequestResolved("exercises");
                }
            });
        }

        private void processUserWorkoutExercisesResponse(List<UserWorkoutBlockExercise> userWorkoutBlockExercises) {
            // Keeps the first entry seen for each exerciseId in response order. Later duplicates
            // are dropped even if their createdAt is newer.
            Map<Long, UserWorkoutBlockExercise> distinctUserWorkoutBlockExercises = new HashMap<Long, UserWorkoutBlockExercise>();

            for (UserWorkoutBlockExercise userWorkoutBlockExercise : userWorkoutBlockExercises) {
                Long exerciseId = userWorkoutBlockExercise.getExerciseId();
                if (distinctUserWorkoutBlockExercises.get(exerciseId) == null) {
                    distinctUserWorkoutBlockExercises.put(exerciseId, userWorkoutBlockExercise);
                }
            }

            ArrayList<UserWorkoutBlockExercise> sortedUserWorkoutBlockExercises = new ArrayList<UserWorkoutBlockExercise>(distinctUserWorkoutBlockExercises.values());
            // Sorts newest first, so an exercise last used yesterday comes before one last used a
            // week ago.
            Collections.sort(sortedUserWorkoutBlockExercises, new Comparator<UserWorkoutBlockExercise>() {
                @Override
                public int compare(UserWorkoutBlockExercise lhs, UserWorkoutBlockExercise rhs) {
                    return rhs.getCreatedAt().compareTo(lhs.getCreatedAt()); // Descending
                }
            });

            Collection exerciseIds = Collections2.transform(sortedUserWorkoutBlockExercises, new Function<UserWorkoutBlockExercise, Long>() {
                @Override
                public Long apply(UserWorkoutBlockExercise input) {
                    return input.getExerciseId();
                }
            });

            // The order set by the sort is kept through the transform and the copy.
            requestExercises(new ArrayList(exerciseIds));
        }

        private void processExercisesResponse(List<Exercise> allExercises) {
            // Storing the list and then resetting the query to "" copies it into filteredExercises
            // and rebuilds the rows.
            this.allExercises = allExercises;
            setQuery("");
        }

        /*
         * ScreenDataSourceAdapter
         */

        @Override
        protected void generateViewModelDebounced() {
            // Nothing is built until exercises have loaded.
            if (!canShowData()) return;

            // Every exercise goes into one section holding a single "rows" list.
            sections = new ArrayList<>();

            final List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();

            for (final Exercise exercise : filteredExercises) {
                // Each row names its cell view class and carries the exercise. Its "tap" and
                // "toggle" maps are the action, type and value that come back through selected():
                // "view" opens the exercise and "toggle" changes its selection.
                rows.add(new HashMap<String, Object>() {{
                    put("type", ExerciseGroupExerciseCellView.class);
                    put("exercise", exercise);
                    put("tap", new HashMap() {{
                        put("action", "view");
                        put("type", "exercise");
                        put("value", "" + exercise.getExerciseId());
                    }});
                    put("toggle", new HashMap() {{
                        put("action", "toggle");
                        put("type", "exercise");
                        put("value", "" + exercise.getExerciseId());
                    }});

                    // In browsing mode no row is ever selected. In selection mode a row starts
                    // selected if its id is already in the shared list.
                    if (selectedExerciseIds == null) {
                        put("isBrowsing", true);
                        put("isSelected", false);
                    } else {
                        put("isBrowsing", false);
                        put("isSelected", selectedExerciseIds.contains(exercise.getExerciseId()));
                    }
                }});
            }

            sections.add(new HashMap<String, Object>() {{
                put("rows", rows);
            }});

            notifyDataSetChanged();
        }

        @Override
        public Boolean canShowData() {
            // Data counts as showable once the exercise stage has stored a list, even an empty
            // one.
            return (allExercises != null);
        }

        /*
         * Selection
         */

        public void toggleExerciseWithId(Long exerciseId) {
            // Requires selection mode, because selectedExerciseIds is read directly.
            if (selectedExerciseIds.contains(exerciseId)) {
                deselectExerciseWithId(exerciseId);
            } else {
                selectExerciseWithId(exerciseId);
            }
        }

        public void selectExerciseWithId(final Long exerciseId) {
            // Adds the id to the shared list and then finds the row to mark. The exercise must be
            // in filteredExercises, or Iterables.find throws NoSuchElementException.
            selectedExerciseIds.add(exerciseId);
            Exercise exercise = Iterables.find(filteredExercises, new Predicate<Exercise>() {
                @Override
                public boolean apply(Exercise exercise) {
                    return exercise.getExerciseId().intValue() == exerciseId.intValue();
                }
            });
            int index        = filteredExercises.indexOf(exercise);
            // Converts the position in filteredExercises into a section and row of the view model.
            int sectionIndex = getSectionIndex(index);
            int rowIndex     = getRowIndex(index);
            Map<String, Object> row = (Map<String, Object>) ((List) sections.get(sectionIndex).get("rows")).get(rowIndex);
            // Only the existing row map's flag changes; the sections are not rebuilt.
            row.put("isSelected", true);
        }

        public void deselectExerciseWithId(final Long exerciseId) {
            // Because exerciseId is a Long, remove(Object) runs, which removes by value and not by
            // index.
            selectedExerciseIds.remove(exerciseId);
            Exercise exercise = Iterables.find(filteredExercises, new Predicate<Exercise>() {
                @Override
                public boolean apply(Exercise exercise) {
                    return exercise.getExerciseId().intValue() == exerciseId.intValue();
                }
            });
            int index        = filteredExercises.indexOf(exercise);
            int sectionIndex = getSectionIndex(index);
            int rowIndex     = getRowIndex(index);
            Map<String, Object> row = (Map<String, Object>) ((List) sections.get(sectionIndex).get("rows")).get(rowIndex);
            // Mirrors select: the row keeps its place and only its isSelected flag is cleared.
            row.put("isSelected", false);
        }
    }
}
