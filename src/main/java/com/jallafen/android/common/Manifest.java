/*
 * Holds the app's custom push-message permission name as a constant.
 */
package com.jallafen.android.common;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.rootsathletes.train.store.permission.C2D_MESSAGE";
  }
}
