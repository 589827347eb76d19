/*
 * Fills one expandable child row with a summary of a single exercise from a
 * UserWorkoutExerciseForm. The row lists one WorkoutSummarySetView per set, with dividers between
 * them, and shows a thumbnail, a reps summary, total points, notes and calories. Collapsed, the
 * calories appear as text. Expanded, they appear in an input whose watcher writes edits into the
 * bound form and notifies the listener. The watcher and setChildViewData share mForm, so edits
 * always go to the form that was bound last.
 */
package com.jallafen.android.common.views.workouts;

import android.content.Context;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.interfaces.OnUserWorkoutExerciseFormChangedListener;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.objects.forms.UserWorkoutExerciseForm;
import com.jallafen.android.common.objects.userworkouts.UserWorkoutExerciseSetObject;
import com.jallafen.android.common.utils.SimpleTextWatcher;
import com.jallafen.android.common.utils.UnitsWrapper;
import com.jallafen.android.common.views.DSEditText;
import com.fuzz.android.device.DeviceInfo;
import com.fuzz.android.poweradapter.setter.IPowerChildViewSetter;
import com.fuzz.android.powerinflater.view.PIMethod;
import com.fuzz.android.powerinflater.view.PIView;
import com.fuzz.android.powerinflater.view.PowerInflater;
import com.fuzz.android.util.ViewUtils;
import com.fuzz.android.widget.StateImageView;
import com.fuzz.android.widgets.TypefacedTextView;

import java.util.List;

public class WorkoutSummaryChildView extends RelativeLayout implements IPowerChildViewSetter<UserWorkoutExerciseForm> {


    @PIView
    private TypefacedTextView totalPoints;

    @PIView
    private TypefacedTextView totalReps;

    @PIView(id = R.id.summaryImage)
    private StateImageView imageView;

    @PIView
    private TypefacedTextView summaryNotes;

    @PIView
    private TypefacedTextView caloriesBurned;

    @PIView
    private DSEditText caloriesInput;

    @PIView
    private ImageView prStar;

    @PIView
    private LinearLayout repsContainer;

    private UserWorkoutExerciseForm mForm;

    private OnUserWorkoutExerciseFormChangedListener mOnUserWorkoutExerciseFormChangedListener;

    /**
     * Integer.valueOf throws on empty or non-numeric text, for example when the field is cleared.
     * That exception is swallowed, so the form keeps its previous calories and the listener is not
     * called. The five-character limit keeps digit-only input at most 99999, well within int
     * range.
     */
    private SimpleTextWatcher mWatcher = new SimpleTextWatcher() {
        @Override
        public void onTextChanged(String text) {
            try {
                mForm.setCalories(Integer.valueOf(text));
                if (mOnUserWorkoutExerciseFormChangedListener != null) {
                    mOnUserWorkoutExerciseFormChangedListener.onUserWorkoutExerciseFormChanged(mForm);
                }
            } catch (NumberFormatException e) {

            }
        }
    };

    public WorkoutSummaryChildView(Context context) {
        super(context);
        setupUI(context);
    }

    public WorkoutSummaryChildView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI(context);
    }

    public WorkoutSummaryChildView(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        setupUI(context);
    }

    protected void setupUI(Context context) {
        // In the layout editor the method returns before inflating, so the @PIView fields stay
        // null and no watcher is attached.
        if (isInEditMode()) {
            return;
        }
        PowerInflater.inflate(this, context, R.layout.view_workout_summary_child);
        caloriesInput.setSimpleTextWatcher(mWatcher);
    }

    @PIMethod
    private void setupContentArea(RelativeLayout v) {
        // This pads 10 dip on the left, right and bottom and leaves the top flush.
        int padding = DeviceInfo.dip(10, v.getContext());
        v.setPadding(padding, 0 , padding, padding);
    }


    /**
     * The listener is optional. The watcher checks it for null and skips the notification when
     * none is set.
     */
    public void setValueChangedListener(OnUserWorkoutExerciseFormChangedListener onUserWorkoutExerciseFormChangedListener) {
        mOnUserWorkoutExerciseFormChangedListener = onUserWorkoutExerciseFormChangedListener;
    }

    @PIMethod
    private void setupCaloriesInput(DSEditText caloriesInput) {
        caloriesInput.setLabel(Application.getResourceString(R.string.calories));
        caloriesInput.setHint(Application.getResourceString(R.string.calories));
        // This replaces any filters already on the inner edit text with the single length filter.
        caloriesInput.getInputEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});
    }

    @Override
    public void setChildViewData(UserWorkoutExerciseForm item, boolean isExpanded) {
        mForm = item;
        // Rows are cleared first because the view is reused across items. Without this, the set
        // rows of each earlier item would pile up.
        repsContainer.removeAllViews();
        if (mForm.getUserWorkoutBlockExercise() != null) {
            List<UserWorkoutExerciseSetObject> workoutExerciseSets = mForm.getUserWorkoutBlockExercise().workoutExerciseSetObjects();
            if (workoutExerciseSets != null) {
                int i = 0;
                WorkoutSummarySetView workoutSummarySetView;
                for (UserWorkoutExerciseSetObject setObject : workoutExerciseSets) {
                    workoutSummarySetView = new WorkoutSummarySetView(getContext());
                    // The last-row flag and the dividers count against the list being iterated.
                    // With 3 sets, dividers follow rows 0 and 1 only.
                    workoutSummarySetView.setData(setObject.isPr(), setObject.isSr(), UnitsWrapper.getPointsString(setObject.getTotal_points(), true), setObject.setSummary(), (i == workoutExerciseSets.size() - 1));
                    repsContainer.addView(workoutSummarySetView);
                    if (i < workoutExerciseSets.size() - 1) {
                        repsContainer.addView(getDivider());
                    }
                    i++;
                }
            }
        }
        // A reused view shows the placeholder, not its previous exercise's image, until the
        // image loads, which it does only if the exercise is already cached.
        imageView.setImage((String) null).setPlaceHolder(R.color.black).load();
        // With no exercise id, or with an exercise that is not cached, the black placeholder set
        // just above stays in place.
        if (mForm.getExerciseId() != null) {
            Exercise exercise = Exercise.getCachedExercise(mForm.getExerciseId());
            if (exercise != null) {
                imageView.setImage(exercise.getThumbnail())
                        .resize((int) getResources().getDimension(R.dimen.workout_summary_image_width), (int) getResources().getDimension(R.dimen.workout_summary_image_height))
                        .setPlaceHolder(R.color.black)
                        .load();
            }
        }
        // The set-level summary is preferred when the block exercise exists. Otherwise the summary
        // falls back to the form's own.
        if (mForm.getUserWorkoutBlockExercise() != null) {
            totalReps.setText(mForm.getUserWorkoutBlockExercise().exerciseSummary());
        } else {
            totalReps.setText(mForm.exerciseSummary());
        }
        totalPoints.setText(UnitsWrapper.getPointsString(mForm.getTotalPoints(), true));
        summaryNotes.setText(mForm.getNotes());
        caloriesBurned.setText(mForm.getTotalCalories() + " Cals");
        // The two calls are mutually exclusive: the read-only calories text shows only when
        // collapsed and the editable input only when expanded.
        ViewUtils.setViewVisibilityWithCondition(!isExpanded, caloriesBurned);
        ViewUtils.setViewVisibilityWithCondition(isExpanded, caloriesInput);
        // Concatenating with "" turns the int into text, so 250 calories shows as "250".
        caloriesInput.setInputText(mForm.getTotalCalories() + "");
        // This clears the hint set in setupCaloriesInput each time data is bound, while the label
        // set there stays.
        caloriesInput.setHint("");
    }

    private View getDivider() {
        // A new view is built on every call because a View can have only one parent. Reusing a
        // single divider would make the second addView throw.
        View divider = new View(getContext());
        divider.setBackgroundResource(R.drawable.btn_reps_toggle_divider);
        // Each divider fills the container's width and is 1 dip high.
        divider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DeviceInfo.dip(1, getContext())));
        return divider;
    }


}
