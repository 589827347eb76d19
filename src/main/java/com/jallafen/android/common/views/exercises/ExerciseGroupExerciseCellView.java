package com.jallafen.android.common.views.exercises;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.adapters.ScreenDataSourceAdapter;
import com.jallafen.android.common.models.Exercise;
import com.jallafen.android.common.views.SelectionCellView;
import com.fuzz.android.powerinflater.view.PIMethod;
import com.fuzz.android.powerinflater.view.PIView;
import com.fuzz.android.util.StringUtils;
import com.fuzz.android.widget.StateImageView;

import java.util.Map;

/**
 * An exercise row: thumbnail, name and, when picking, a check box. A tap on the row reports the
 * row's "tap" selection, a tap on the check box its "toggle" selection (each a map of "action",
 * "type" and "value").
 */
public class ExerciseGroupExerciseCellView extends SelectionCellView {

    @PIView
    private StateImageView exerciseImageView;

    @PIView
    private TextView nameTextView;

    @PIView
    private CheckBox selectedCheckBox;

    private Map mRow;

    public ExerciseGroupExerciseCellView(Context context, ScreenDataSourceAdapter.SelectionDelegate selectionDelegate) {
        super(context, selectionDelegate, R.layout.view_exercise_group_exercise_cell);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                report("tap");
            }
        });
    }

    /**
     * Reads "exercise", "tap", "toggle", "isBrowsing" and "isSelected".
     */
    public void setData(Map row) {
        mRow = row;
        Exercise exercise = (Exercise) row.get("exercise");
        nameTextView.setText(exercise.getName());
        if (StringUtils.stringNotNullOrEmpty(exercise.getThumbnail())) {
            exerciseImageView.setImage(exercise.getThumbnail()).setPlaceHolder(R.color.black).load();
        } else {
            exerciseImageView.setImageResource(R.color.black);
        }
        selectedCheckBox.setVisibility(Boolean.TRUE.equals(row.get("isBrowsing")) ? GONE : VISIBLE);
        selectedCheckBox.setChecked(Boolean.TRUE.equals(row.get("isSelected")));
    }

    @PIMethod
    private void onClickSelectedCheckBox() {
        report("toggle");
    }

    private void report(String key) {
        Map selection = (Map) mRow.get(key);
        select((String) selection.get("action"), (String) selection.get("type"), (String) selection.get("value"));
    }
}
