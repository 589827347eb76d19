package com.jallafen.android.common.requests;

import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;

/**
 * Pages of the web site shown in a WebFragment.
 */
public enum WebViewRequestHelper {

    GROUP("groups");

    private final String mPath;

    WebViewRequestHelper(String path) {
        mPath = path;
    }

    /**
     * The page of one object, e.g. GROUP.getUrl(5) is web base + "/groups/5".
     */
    public String getUrl(Object id) {
        return Application.getResourceString(R.string.web_base_url) + "/" + mPath + "/" + id;
    }
}
