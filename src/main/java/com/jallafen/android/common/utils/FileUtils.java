package com.jallafen.android.common.utils;

import com.activeandroid.ActiveAndroid;

import java.io.File;

public class FileUtils {

    /**
     * Last-modified time of the app's database file in unix seconds, the unit the sync API uses
     * for last_modified; 0 if the file is not there.
     */
    public static long readDBModified() {
        return new File(ActiveAndroid.getDatabase().getPath()).lastModified() / 1000;
    }
}
