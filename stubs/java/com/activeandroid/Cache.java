// Replacement for this fork's ActiveAndroid Cache (database and table names), written from this
// app's calls.
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.activeandroid.annotation.Ignore;

import java.io.File;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Holds the app's single database. When it is opened, a table is created for every model class of
 * the app's package found on the class path (raw SQL may name any of them); other model classes
 * get theirs when first used.
 */
public final class Cache {

    private static final String DATABASE_NAME = "Application.db";

    private static Context sContext;
    private static SQLiteDatabase sDatabase;

    static synchronized void initialize(Context context) {
        sContext = context;
        if (sDatabase != null && sDatabase.isOpen()) {
            sDatabase.close();
        }
        sDatabase = null;
        TableInfo.forgetCreatedTables();
    }

    public static synchronized SQLiteDatabase openDatabase() {
        if (sDatabase == null || !sDatabase.isOpen()) {
            sDatabase = sContext.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
            sDatabase.setForeignKeyConstraintsEnabled(true);
            TableInfo.forgetCreatedTables();
            for (Class<? extends Model> type : findModelClasses(sContext)) {
                TableInfo.get(type);
            }
        }
        return sDatabase;
    }

    public static String getTableName(Class<? extends Model> type) {
        return TableInfo.get(type).getName();
    }

    /**
     * Concrete model classes (not {@link Ignore}d) in the context's package, from the class folders
     * of the class path.
     */
    @SuppressWarnings("unchecked")
    private static List<Class<? extends Model>> findModelClasses(Context context) {
        List<String> names = new ArrayList<>();
        String path = context.getPackageName().replace('.', '/');
        ClassLoader loader = Cache.class.getClassLoader();
        try {
            Enumeration<URL> urls = loader.getResources(path);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if ("file".equals(url.getProtocol())) {
                    addClassNames(new File(url.toURI()), context.getPackageName(), names);
                }
            }
        } catch (Exception e) {
            Log.w("ActiveAndroid", "model scan failed: " + e);
        }

        List<Class<? extends Model>> models = new ArrayList<>();
        for (String name : names) {
            try {
                Class<?> type = Class.forName(name, false, loader);
                if (Model.class.isAssignableFrom(type) && !Modifier.isAbstract(type.getModifiers())
                        && !type.isAnnotationPresent(Ignore.class)) {
                    models.add((Class<? extends Model>) type);
                }
            } catch (Throwable t) {
                // a class that cannot be loaded here is no model we can use
            }
        }
        return models;
    }

    private static void addClassNames(File dir, String packageName, List<String> names) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                addClassNames(file, packageName + "." + file.getName(), names);
            } else if (file.getName().endsWith(".class")) {
                names.add(packageName + "." + file.getName().substring(0, file.getName().length() - 6));
            }
        }
    }
}
