package com.jallafen.android.common.utils;

import com.google.common.math.IntMath;

public class MathUtils {

    /**
     * Modulo that is never negative, unlike Java's %: getMod(-1, 4) is 3.
     */
    public static int getMod(int value, int modulus) {
        return IntMath.mod(value, modulus);
    }
}
