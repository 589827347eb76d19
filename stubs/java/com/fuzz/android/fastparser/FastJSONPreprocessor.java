// Replacement for the com.fuzz.android toolkit's FastJSONPreprocessor, written from this app's
// calls.
package com.fuzz.android.fastparser;

import com.alibaba.fastjson.JSON;
import com.fuzz.android.network.ResponsePreprocessor;

/**
 * Parses the body text with fastjson: a JSONObject or JSONArray (null for an empty body).
 */
public class FastJSONPreprocessor implements ResponsePreprocessor {

    @Override
    public Object process(Object data) {
        return JSON.parse((String) data);
    }
}
