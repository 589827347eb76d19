// Stand-in for Google Tag Manager: loads the default container shipped with the app and sends
// nothing.
package com.google.android.gms.tagmanager;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.api.PendingResult;

import java.io.InputStream;
import java.util.Scanner;

public class TagManager {
    private static TagManager instance;
    private final Context context;
    private final DataLayer dataLayer = new DataLayer();
    private boolean verbose;

    private TagManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static TagManager getInstance(Context context) {
        if (instance == null) {
            instance = new TagManager(context);
        }
        return instance;
    }

    public DataLayer getDataLayer() {
        return dataLayer;
    }

    public void setVerboseLoggingEnabled(boolean enabled) {
        verbose = enabled;
    }

    /** Only the default container can be had here: it is read from the raw resource. */
    public PendingResult<ContainerHolder> loadContainerPreferNonDefault(String containerId, int defaultContainerResource) {
        String json = "{}";
        try (InputStream in = context.getResources().openRawResource(defaultContainerResource);
             Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            json = scanner.hasNext() ? scanner.next() : json;
        } catch (Exception e) {
            Log.w("TagManager", "default container unreadable", e);
        }
        if (verbose) {
            Log.d("TagManager", "container " + containerId + ": " + json);
        }
        // The Container handed back is empty and containerId is never fetched, unlike Tag Manager,
        // which prefers a saved or downloaded container over this default one.
        return new PendingResult<ContainerHolder>(new ContainerHolder(new Container()));
    }
}
