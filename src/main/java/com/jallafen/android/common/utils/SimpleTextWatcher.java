/*
 * Adapts TextWatcher so subclasses implement only onTextChanged(String), which afterTextChanged
 * calls with the edited text.
 */
package com.jallafen.android.common.utils;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * A TextWatcher that only reports the new text, once per change.
 */
public abstract class SimpleTextWatcher implements TextWatcher {

    public abstract void onTextChanged(String text);

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Left empty, because the edit is reported after it is applied.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        onTextChanged(s.toString());
    }
}
