package com.jallafen.android.common.caches;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * The photo the user is taking or adjusting, held in memory for the screens that show it.
 */
public class TakePhotoCache {

    private static TakePhotoCache sInstance;

    private String mPath;
    private Bitmap mBitmap;

    public static synchronized TakePhotoCache getSharedInstance() {
        if (sInstance == null) {
            sInstance = new TakePhotoCache();
        }
        return sInstance;
    }

    /**
     * The photo stored at path: the cached bitmap when it was loaded from (or saved to) that path,
     * otherwise the file decoded afresh.
     */
    public synchronized Bitmap getBitMap(String path) {
        if (mBitmap == null || !path.equals(mPath)) {
            mBitmap = BitmapFactory.decodeFile(path);
            mPath = path;
        }
        return mBitmap;
    }

    /**
     * Replaces the cached photo, e.g. with the adjusted one just written to the same path; null
     * empties the cache.
     */
    public synchronized void setBitMap(Bitmap bitmap) {
        mBitmap = bitmap;
    }
}
