// Replacement for the com.fuzz.android toolkit's PressStateButton, written from this app's calls.
package com.fuzz.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.fuzz.android.widgets.TypefacedTextView;

/**
 * A Button that dims while pressed and whose font is loaded from {@code assets/fonts/}.
 */
public class PressStateButton extends Button {

    public PressStateButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFontName(String name, int style) {
        setTypeface(TypefacedTextView.getTypeface(getContext(), name), style);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        setAlpha(isPressed() ? PressStateLinearLayout.PRESSED_ALPHA : 1f);
    }
}
