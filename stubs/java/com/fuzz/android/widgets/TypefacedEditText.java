// Replacement for the com.fuzz.android toolkit's TypefacedEditText, written from this app's calls.
package com.fuzz.android.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * An EditText whose font is loaded by file name from {@code assets/fonts/}.
 */
public class TypefacedEditText extends EditText {

    public TypefacedEditText(Context context) {
        super(context);
    }

    public TypefacedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFontName(String name) {
        setFontName(name, Typeface.NORMAL);
    }

    public void setFontName(String name, int style) {
        setTypeface(TypefacedTextView.getTypeface(getContext(), name), style);
    }
}
