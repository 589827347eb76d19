/*
 * Builds a vertical field with a label above an input by inflating its layout into itself with
 * PowerInflater. The two @PIView fields are never assigned in this class, so every setter and the
 * getter depend on that inflate having run in the constructor. Text changes reach callers only
 * through watchers added with setSimpleTextWatcher.
 */
package com.jallafen.android.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.utils.SimpleTextWatcher;
import com.fuzz.android.powerinflater.view.PIView;
import com.fuzz.android.powerinflater.view.PowerInflater;

/**
 * A labelled text field: a label above an input.
 */
public class DSEditText extends LinearLayout {

    @PIView
    private TextView labelTextView;

    @PIView
    private EditText inputEditText;

    public DSEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupUI(context);
    }

    /**
     * A subclass that overrides this without inflating the layout leaves labelTextView and
     * inputEditText null.
     */
    protected void setupUI(Context context) {
        setOrientation(VERTICAL);
        PowerInflater.inflate(this, context, R.layout.view_ds_edit_text);
    }

    public void setLabel(String label) {
        labelTextView.setText(label);
    }

    public void setHint(String hint) {
        inputEditText.setHint(hint);
    }

    public void setInputText(String text) {
        inputEditText.setText(text);
    }

    public EditText getInputEditText() {
        return inputEditText;
    }

    /**
     * The watcher hears every change of the input's text.
     */
    public void setSimpleTextWatcher(SimpleTextWatcher watcher) {
        // Each call adds one more listener and nothing here removes one, so the same watcher
        // passed twice hears each change twice.
        inputEditText.addTextChangedListener(watcher);
    }
}
