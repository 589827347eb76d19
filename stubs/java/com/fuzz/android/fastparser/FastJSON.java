// Replacement for the com.fuzz.android toolkit's FastJSON writer, written from this app's calls.
package com.fuzz.android.fastparser;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializeConfig;

import java.util.Collections;

/**
 * Turns an object's fields back into JSON, the reverse of {@link FastJSONParser}.
 */
public final class FastJSON {

    private static final SerializeConfig FIELDS = new SerializeConfig(true);

    /**
     * A JSONObject with a key per non-static field of the object that is not null. The app writes
     * flat objects only (the user's info and settings).
     */
    public static JSONObject toJSON(Object object) {
        JSONObject json = (JSONObject) JSON.toJSON(object, FIELDS);
        json.values().removeAll(Collections.singleton(null));
        return json;
    }
}
