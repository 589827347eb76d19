package com.jallafen.android.common.views.workouts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.jallafen.android.common.R;
import com.fuzz.android.device.DeviceInfo;
import com.fuzz.android.powerinflater.view.PIMethod;
import com.fuzz.android.powerinflater.view.PIView;
import com.fuzz.android.powerinflater.view.PowerInflater;
import com.fuzz.android.util.ViewUtils;
import com.fuzz.android.widgets.TypefacedTextView;

/**
 * Shows one set row in the workout summary: a points text, a reps summary, a record star tinted by
 * record type, and a bottom divider. Each constructor inflates the layout, and setData fills the
 * row and decides whether the divider shows.
 */
public class WorkoutSummarySetView extends RelativeLayout {

    @PIView(id = R.id.summarySetPoints)
    private TypefacedTextView points;

    @PIView(id = R.id.summarySetReps)
    private TypefacedTextView reps;

    @PIView
    private ImageView prStar;

    @PIView
    private View bottomDivider;

    public WorkoutSummarySetView(Context context) {
        super(context);
        setupUI(context);
    }

    public WorkoutSummarySetView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI(context);
    }

    public WorkoutSummarySetView(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        setupUI(context);
    }

    protected void setupUI(Context context) {
        PowerInflater.inflate(this, context, R.layout.view_workout_summary_set);
    }

    @PIMethod
    private void setupContentArea(LinearLayout v) {
        int padding = DeviceInfo.dip(10, v.getContext());
        // This gives the row 10 dip of vertical padding and no horizontal padding.
        v.setPadding(0, padding, 0, padding);
    }

    @PIMethod
    private void setupPrStar(ImageView v) {
        // The star starts with the personal-record tint, and setData re-tints it per set.
        v.setColorFilter(getResources().getColor(R.color.star_record_personal_color));
    }

    public void setData(boolean isPr, boolean isSr, String pointsText, String summary, boolean isLast) {
        points.setText(pointsText);
        reps.setText(summary);
        points.setVisibility(VISIBLE);
        prStar.setVisibility(VISIBLE);
        // A site record takes precedence over a personal record when both flags are true.
        if (isSr) {
            prStar.setColorFilter(getResources().getColor(R.color.star_record_site_color));
        } else if (isPr) {
            prStar.setColorFilter(getResources().getColor(R.color.star_record_personal_color));
        } else {
            prStar.setVisibility(View.INVISIBLE);
        }
        // Points and star are always hidden for now
        points.setVisibility(INVISIBLE);
        prStar.setVisibility(INVISIBLE);
        // The divider is hidden on the last row only. With 3 sets, rows 0 and 1 keep theirs.
        ViewUtils.setViewVisibilityWithCondition(!isLast, bottomDivider);
    }
}
