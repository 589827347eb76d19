package com.jallafen.android.common.utils;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Formats numbers for display.
 */
public class UnitsWrapper {

    /**
     * Whole number with thousands separators: 12345 gives "12,345".
     */
    public static String getThousands(long value) {
        return NumberFormat.getIntegerInstance(Locale.US).format(value);
    }

    /**
     * Points rounded to a whole number with thousands separators, followed by " pts" when
     * withLabel is set: 1234.4 gives "1,234 pts".
     */
    public static String getPointsString(double points, boolean withLabel) {
        String text = getThousands(Math.round(points));
        return withLabel ? text + " pts" : text;
    }
}
