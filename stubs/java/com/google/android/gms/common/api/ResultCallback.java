// Stand-in for Google Play services' ResultCallback, for the tag manager stand-in.
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
