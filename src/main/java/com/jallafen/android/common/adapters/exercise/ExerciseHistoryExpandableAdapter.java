/*
 * Shows one exercise's logged history as expandable groups, one header per local calendar day,
 * with that day's exercise forms beneath it. setUserWorkoutObject runs from the constructor and
 * can be called again to reload. It reads the history for the id, turns each record into a form,
 * totals their points and files forms that have a block exercise under their workout's start of
 * day. The resulting map goes to the base adapter through setMap, which then drives
 * setGroupViewData for day headers and setChildViewData for rows. getPoints exposes the total from
 * the latest load.
 */
package com.jallafen.android.common.adapters.exercise;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.widget.AbsListView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.database.UserWorkoutExerciseManager;
import com.jallafen.android.common.database.UserWorkoutManager;
import com.jallafen.android.common.objects.forms.UserWorkoutExerciseForm;
import com.jallafen.android.common.objects.userworkouts.UserWorkoutExerciseObject;
import com.jallafen.android.common.utils.DateUtils;
import com.jallafen.android.common.views.workouts.WorkoutSummaryChildView;
import com.fuzz.android.device.DeviceInfo;
import com.fuzz.android.poweradapter.expandable.PowerExpandableCollectionViewAdapter;
import com.fuzz.android.util.StringUtils;
import com.fuzz.android.widgets.TypefacedTextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class ExerciseHistoryExpandableAdapter
        extends PowerExpandableCollectionViewAdapter<LinkedHashMap <DateTime, List<UserWorkoutExerciseForm>>, List<UserWorkoutExerciseForm>, DateTime, UserWorkoutExerciseForm, TypefacedTextView, WorkoutSummaryChildView> {

    /**
     * Sum of getTotalPoints over every loaded record, including records left out of the groups
     * because they have no block exercise. It is reset to 0 at each load.
     */
    int mPoints = 0;

    public ExerciseHistoryExpandableAdapter(String exerciseId) {
        super(TypefacedTextView.class, WorkoutSummaryChildView.class);

        setUserWorkoutObject(exerciseId);
    }

    @Override
    public void setGroupViewData(int groupPosition, TypefacedTextView view, DateTime data, boolean isExpanded) {
        // The header reads "Today", "Yesterday" or the capitalized weekday name, followed by " - "
        // and DateUtils.getBirthday of the day. getMillis is divided by 1000 because getBirthday
        // is given unix seconds here.
        String text = "";

        if (DateUtils.isCurrentDay(data)) {
            text += "Today";
        } else if (DateUtils.isYesterday(data)) {
            text += "Yesterday";
        } else {
            text += StringUtils.capitalizeFirstLetter(DateUtils.getFullDayString(data.getDayOfWeek()));
        }

        text += " - " + DateUtils.getBirthday(data.getMillis() / 1000);

        int paddingLr = DeviceInfo.dip(10,Application.getInstance());
        int paddingTb = paddingLr / 2;

        Drawable caret;
        view.setText(text);
        view.setTextSize(16.0f);
        view.setPadding(paddingLr, paddingTb, paddingLr, paddingTb);
        view.setBackgroundColor(Application.getColorForResource(R.color.separator_color));
        view.setTextColor(Application.getColorForResource(R.color.black));
        // caret image
        if (isExpanded) {
            caret = view.getResources().getDrawable(R.drawable.caret_up_mask);
        } else {
            caret = view.getResources().getDrawable(R.drawable.caret_down_mask);
        }
        // SRC_ATOP keeps the mask drawable's shape and paints it in the accessory color. The caret
        // sits on the right edge of the text.
        caret.setColorFilter(view.getResources().getColor(R.color.accessory_color), PorterDuff.Mode.SRC_ATOP);
        view.setCompoundDrawablesWithIntrinsicBounds(null, null, caret, null);

        // AbsListView params are used because headers are placed in a list view rather than a
        // plain ViewGroup.
        view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void setChildViewData(int groupPosition, int childPosition, WorkoutSummaryChildView view, UserWorkoutExerciseForm data, boolean hideTitle) {
        // The incoming hideTitle is ignored: every row is bound with false, so each child shows
        // its title.
        super.setChildViewData(groupPosition, childPosition, view, data, false);
    }

    public void setUserWorkoutObject(String exerciseId) {
        List<UserWorkoutExerciseObject> exerciseList = UserWorkoutExerciseManager.getSharedInstance().getWorkoutHistory(exerciseId);
        // Points are reset before the loop, so a reload replaces the total instead of adding to
        // the previous one.
        mPoints = 0;
        // LinkedHashMap keeps days in the order their first entry appears in the history list, and
        // that order becomes the group order.
        LinkedHashMap<DateTime, List<UserWorkoutExerciseForm>> userWorkoutExerciseFormMap = new LinkedHashMap <>();
        for (UserWorkoutExerciseObject exercise: exerciseList) {
            UserWorkoutExerciseForm form = new UserWorkoutExerciseForm();
            form.fillFormWithUserWorkoutExerciseObject(exercise, true);

            mPoints += form.getTotalPoints();

            // Forms without a block exercise still added their points above but get no row.
            if (form.getUserWorkoutBlockExercise() != null) {
                long unixDate = UserWorkoutManager.getSharedInstance()
                        .getObjectById(exercise.getWorkout_id()).getWorkout_date();
                // workout_date is in unix seconds. Entries share a header when they fall on the
                // same day, so two workouts at different times on one day share one header.
                DateTime dt = new DateTime(unixDate * 1000, DateTimeZone.getDefault()).withTimeAtStartOfDay();
                List<UserWorkoutExerciseForm> tmpList;
                // A later record on a day already present appends to that day's list, and put with
                // the existing key keeps the day's original position. For example, two records
                // whose times fall on the same local day resolve to one start-of-day key, giving
                // one group with two children.
                if (userWorkoutExerciseFormMap.containsKey(dt)) {
                    tmpList = userWorkoutExerciseFormMap.get(dt);
                } else {
                    tmpList = new ArrayList<>();
                }
                tmpList.add(form);
                userWorkoutExerciseFormMap.put(dt, tmpList);
            }
        }
        // The whole map is handed over at once, and notifyDataSetChanged makes the list redraw
        // groups and children from it.
        setMap(userWorkoutExerciseFormMap);

        notifyDataSetChanged();
    }

    public int getPoints() {
        return mPoints;
    }
}
