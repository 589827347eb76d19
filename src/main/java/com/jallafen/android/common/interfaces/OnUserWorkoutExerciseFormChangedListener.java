package com.jallafen.android.common.interfaces;

import com.jallafen.android.common.objects.forms.UserWorkoutExerciseForm;

/**
 * Told when the user edits a logged exercise's form (e.g. its calories).
 */
public interface OnUserWorkoutExerciseFormChangedListener {
    void onUserWorkoutExerciseFormChanged(UserWorkoutExerciseForm form);
}
