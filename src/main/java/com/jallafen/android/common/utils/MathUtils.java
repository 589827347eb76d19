package com.jallafen.android.common.utils;

public class MathUtils {

    /**
     * Modulo that is never negative, unlike Java's %: getMod(-1, 4) is 3.
     */
    public static int getMod(int value, int modulus) {
        int mod = value % modulus;
        return mod < 0 ? mod + modulus : mod;
    }
}
