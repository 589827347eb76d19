package com.jallafen.android.common.services;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.requests.RequestHelper;
import com.google.common.base.Charsets;
import com.google.common.hash.Hashing;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

/**
 * Server replies kept as JSON files under the app's cache folder, so screens can show the last
 * known data before (or without) a fresh request. Entries are keyed by URL (Api) or by request,
 * id and arguments (the models).
 */
public class UrlDiskCache {

    private static UrlDiskCache sInstance;

    private final File mFolder;

    public static synchronized UrlDiskCache getInstance() {
        if (sInstance == null) {
            sInstance = new UrlDiskCache(new File(Application.getInstance().getCacheDir(), "url_cache"));
        }
        return sInstance;
    }

    private UrlDiskCache(File folder) {
        mFolder = folder;
    }

    /**
     * The cached JSON value (JSONObject or JSONArray) for a URL, or null.
     */
    public synchronized Object getJson(String url) {
        try {
            return JSON.parse(Files.asCharSource(getFile(url), Charsets.UTF_8).read());
        } catch (Exception e) {
            return null;
        }
    }

    public synchronized void putJson(String url, Object json) {
        mFolder.mkdirs();
        try {
            Files.asCharSink(getFile(url), Charsets.UTF_8).write(JSON.toJSONString(json));
        } catch (IOException e) {
            // A reply that cannot be cached is simply not cached.
        }
    }

    public JSONArray getArray(RequestHelper helper, String id, Object... args) {
        Object json = getJson(getKey(helper, id, args));
        return json instanceof JSONArray ? (JSONArray) json : null;
    }

    public void putArray(JSONArray array, RequestHelper helper, String id, Object... args) {
        putJson(getKey(helper, id, args), array);
    }

    public JSONObject getObject(RequestHelper helper, String id, Object... args) {
        Object json = getJson(getKey(helper, id, args));
        return json instanceof JSONObject ? (JSONObject) json : null;
    }

    public void putObject(JSONObject object, RequestHelper helper, String id, Object... args) {
        putJson(getKey(helper, id, args), object);
    }

    /**
     * Maps among the arguments are written with sorted keys, so equal parameters give one key
     * whatever order they were put in.
     */
    private static String getKey(RequestHelper helper, String id, Object... args) {
        Object[] keyArgs = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            keyArgs[i] = args[i] instanceof Map ? new TreeMap<Object, Object>((Map<?, ?>) args[i]) : args[i];
        }
        return helper.name() + "/" + id + "?" + Arrays.deepToString(keyArgs);
    }

    private File getFile(String key) {
        return new File(mFolder, Hashing.sha256().hashString(key, Charsets.UTF_8) + ".json");
    }
}
