// Replacement for the com.fuzz.android toolkit's TypefacedTextView, written from this app's calls.
package com.fuzz.android.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * A TextView whose font is loaded by file name from {@code assets/fonts/}.
 */
public class TypefacedTextView extends TextView {

    private static final Map<String, Typeface> sTypefaces = new HashMap<String, Typeface>();

    public TypefacedTextView(Context context) {
        super(context);
    }

    public TypefacedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFontName(String name) {
        setFontName(name, Typeface.NORMAL);
    }

    /** Uses the font {@code assets/fonts/<name>} in the given Typeface style. */
    public void setFontName(String name, int style) {
        setTypeface(getTypeface(getContext(), name), style);
    }

    /** Loads {@code assets/fonts/<name>} once and keeps it for later calls. */
    public static Typeface getTypeface(Context context, String name) {
        synchronized (sTypefaces) {
            Typeface typeface = sTypefaces.get(name);
            if (typeface == null) {
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + name);
                sTypefaces.put(name, typeface);
            }
            return typeface;
        }
    }
}
