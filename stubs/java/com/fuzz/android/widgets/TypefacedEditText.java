// Replacement for the com.fuzz.android toolkit's TypefacedEditText, written from this app's calls.
package com.fuzz.android.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * An EditText of the toolkit's typefaced family; this app only inflates it from layouts.
 */
public class TypefacedEditText extends EditText {

    public TypefacedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
