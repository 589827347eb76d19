// Replacement for the com.fuzz.android toolkit's PressStateLinearLayout, written from this app's calls.
package com.fuzz.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout that dims while pressed.
 */
public class PressStateLinearLayout extends LinearLayout {

    /** The alpha of a pressed PressState* widget. */
    static final float PRESSED_ALPHA = 0.6f;

    public PressStateLinearLayout(Context context) {
        super(context);
    }

    public PressStateLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PressStateLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        setAlpha(isPressed() ? PRESSED_ALPHA : 1f);
    }
}
