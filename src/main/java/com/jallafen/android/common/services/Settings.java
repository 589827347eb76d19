/*
 * Reads assets/settings.json once, on the first getInstance call, into a tab list and an I18n
 * built from the "i18n" object, then triggers "services::settings::changed". Messenger posts that
 * message to the main thread, so observers run after getInstance has returned, and only observers
 * already registered at trigger time are told. A file that cannot be opened fails with
 * IllegalStateException.
 */
package com.jallafen.android.common.services;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jallafen.android.common.app.Application;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app's tabs and wording, shipped as assets/settings.json:
 * {"tabs": ["exercises", ...], "i18n": {"group": {"one": "Group", "other": "Groups"}, ...}}.
 * Loading them fires "services::settings::changed".
 */
public class Settings {

    private static final String SETTINGS_FILE = "settings.json";

    private static Settings sInstance;

    private List<String> mTabs;
    private I18n mI18n;

    public static synchronized Settings getInstance() {
        if (sInstance == null) {
            sInstance = new Settings();
            sInstance.load();
        }
        return sInstance;
    }

    public List<String> getTabs() {
        return mTabs;
    }

    public I18n getI18n() {
        return mI18n;
    }

    private void load() {
        try {
            InputStream in = Application.getInstance().getAssets().open(SETTINGS_FILE);
            JSONObject json = JSON.parseObject(in, JSONObject.class);
            in.close();
            // The file must hold a "tabs" array, or this line fails.
            mTabs = json.getJSONArray("tabs").toJavaList(String.class);
            mI18n = new I18n(json.getJSONObject("i18n"));
        } catch (IOException e) {
            throw new IllegalStateException("Could not read " + SETTINGS_FILE, e);
        }
        Messenger.getInstance().trigger("services::settings::changed");
    }

    /**
     * Fills in text templates: "%{group.other}" becomes the term's plural ("Groups"),
     * "%{group.one}" its singular, and "%s" the given arguments in order.
     */
    public static class I18n {

        /**
         * Group 1 is the term name (word characters and hyphens), group 2 the form, such as "one"
         * or "other".
         */
        private static final Pattern TERM = Pattern.compile("%\\{([\\w-]+)\\.(\\w+)\\}");

        private final JSONObject mTerms;

        I18n(JSONObject terms) {
            mTerms = terms;
        }

        /**
         * With the sample file, format("%{group.other}: %s", 3) gives "Groups: 3".
         */
        public String format(String text, Object... args) {
            Matcher matcher = TERM.matcher(text);
            // StringBuffer because Matcher.appendReplacement takes one.
            StringBuffer result = new StringBuffer();
            while (matcher.find()) {
                JSONObject term = mTerms.getJSONObject(matcher.group(1));
                // A known term that lacks the requested form also falls back to the term's name.
                String value = term != null ? term.getString(matcher.group(2)) : null;
                // An unknown term is shown by its name.
                matcher.appendReplacement(result, Matcher.quoteReplacement(value != null ? value : matcher.group(1)));
            }
            // Copies the text after the last match.
            matcher.appendTail(result);

            String formatted = result.toString();
            // Only when arguments are given is the text run through String.format, so a literal
            // "%" in a text without arguments survives.
            if (args.length > 0) {
                formatted = String.format(formatted, args);
            }
            return formatted;
        }
    }
}
