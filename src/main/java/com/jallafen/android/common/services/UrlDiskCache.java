package com.jallafen.android.common.services;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.app.Application;
import com.jallafen.android.common.requests.RequestHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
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
    public Object getJson(String url) {
        return read(url);
    }

    public void putJson(String url, Object json) {
        write(url, json);
    }

    public JSONArray getArray(RequestHelper helper, String id, Object... args) {
        Object json = read(getKey(helper, id, args));
        return json instanceof JSONArray ? (JSONArray) json : null;
    }

    public void putArray(JSONArray array, RequestHelper helper, String id, Object... args) {
        write(getKey(helper, id, args), array);
    }

    public JSONObject getObject(RequestHelper helper, String id, Object... args) {
        Object json = read(getKey(helper, id, args));
        return json instanceof JSONObject ? (JSONObject) json : null;
    }

    public void putObject(JSONObject object, RequestHelper helper, String id, Object... args) {
        write(getKey(helper, id, args), object);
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
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
            return new File(mFolder, String.format("%032x", new BigInteger(1, digest)) + ".json");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private synchronized Object read(String key) {
        File file = getFile(key);
        if (!file.exists()) {
            return null;
        }
        try {
            byte[] data = new byte[(int) file.length()];
            FileInputStream in = new FileInputStream(file);
            try {
                int offset = 0;
                while (offset < data.length) {
                    int read = in.read(data, offset, data.length - offset);
                    if (read < 0) break;
                    offset += read;
                }
            } finally {
                in.close();
            }
            return JSON.parse(new String(data, "UTF-8"));
        } catch (Exception e) {
            return null;
        }
    }

    private synchronized void write(String key, Object json) {
        mFolder.mkdirs();
        try {
            FileOutputStream out = new FileOutputStream(getFile(key));
            try {
                out.write(JSON.toJSONString(json).getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // A reply that cannot be cached is simply not cached.
        }
    }
}
