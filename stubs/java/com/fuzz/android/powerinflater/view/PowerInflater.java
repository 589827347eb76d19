// Replacement for the com.fuzz.android toolkit's PowerInflater, written from this app's calls.
package com.fuzz.android.powerinflater.view;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.fuzz.android.powerinflater.menuitem.PIMenuMethod;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Inflates a layout and binds the target's annotated members by reflection: {@link PIView}
 * fields, {@link PIMethod} {@code setupX(view)} and {@code onClickX()} methods, and
 * {@link PIMenuMethod} menu item handlers. Names are matched to id names as written and with the
 * first letter lower-cased.
 */
public class PowerInflater {

    private static final String SETUP = "setup";
    private static final String ON_CLICK = "onClick";
    private static final String ON_MENU_ITEM_CLICK = "onMenuItemClick";

    /**
     * Inflates layoutRes (into the target, attached, when the target is a ViewGroup; detached
     * otherwise) and binds the target's annotated fields and methods to its views.
     *
     * @return the root of the inflated views (the target itself for a ViewGroup)
     */
    public static View inflate(Object target, Context context, int layoutRes) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View root;
        if (target instanceof ViewGroup) {
            root = inflater.inflate(layoutRes, (ViewGroup) target, true);
        } else {
            root = inflater.inflate(layoutRes, null);
        }
        bind(target, root, context.getResources().getResourcePackageName(layoutRes));
        return root;
    }

    /**
     * Sets each menu item's click handler to the target's {@link PIMenuMethod} method named
     * {@code onMenuItemClickX}, where x is the item's id name.
     */
    public static void setNativeOnMenuItemClicks(final Object target, Context context, Menu menu) {
        Resources res = context.getResources();
        for (Class<?> c : hierarchy(target)) {
            for (final Method m : c.getDeclaredMethods()) {
                if (m.getAnnotation(PIMenuMethod.class) == null || !m.getName().startsWith(ON_MENU_ITEM_CLICK)) {
                    continue;
                }
                String name = m.getName().substring(ON_MENU_ITEM_CLICK.length());
                for (int i = 0; i < menu.size(); i++) {
                    MenuItem item = menu.getItem(i);
                    String idName = idName(res, item.getItemId());
                    if (name.equals(idName) || decapitalize(name).equals(idName)) {
                        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem clicked) {
                                invoke(m, target, clicked);
                                return true;
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Sets every {@link PIView} field of the target to null, so the views can be released.
     */
    public static void nullOutViews(Object target) {
        for (Class<?> c : hierarchy(target)) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getAnnotation(PIView.class) != null) {
                    setField(f, target, null);
                }
            }
        }
    }

    private static void bind(final Object target, View root, String pkg) {
        List<Class<?>> classes = hierarchy(target);
        // Fields first, so setup and click methods can use them.
        for (Class<?> c : classes) {
            for (Field f : c.getDeclaredFields()) {
                PIView a = f.getAnnotation(PIView.class);
                if (a != null) {
                    setField(f, target, findView(root, a.id(), f.getName(), pkg));
                }
            }
        }
        for (Class<?> c : classes) {
            for (final Method m : c.getDeclaredMethods()) {
                PIMethod a = m.getAnnotation(PIMethod.class);
                if (a == null) {
                    continue;
                }
                String name = m.getName();
                if (name.startsWith(SETUP)) {
                    View v = findView(root, a.id(), name.substring(SETUP.length()), pkg);
                    if (v != null) {
                        invoke(m, target, v);
                    }
                } else if (name.startsWith(ON_CLICK)) {
                    View v = findView(root, a.id(), name.substring(ON_CLICK.length()), pkg);
                    if (v != null) {
                        v.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View clicked) {
                                invoke(m, target, clicked);
                            }
                        });
                    }
                }
            }
        }
    }

    private static View findView(View root, int id, String name, String pkg) {
        if (id == 0) {
            Resources res = root.getResources();
            id = res.getIdentifier(name, "id", pkg);
            if (id == 0) {
                id = res.getIdentifier(decapitalize(name), "id", pkg);
            }
        }
        return id == 0 ? null : root.findViewById(id);
    }

    private static String idName(Resources res, int id) {
        try {
            return res.getResourceEntryName(id);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    private static String decapitalize(String name) {
        return name.isEmpty() ? name : Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }

    /** The target's class and its superclasses, up to the platform's own classes. */
    public static List<Class<?>> hierarchy(Object target) {
        List<Class<?>> classes = new ArrayList<Class<?>>();
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            String n = c.getName();
            if (n.startsWith("android.") || n.startsWith("java.")) {
                break;
            }
            classes.add(c);
        }
        return classes;
    }

    public static void setField(Field f, Object target, Object value) {
        try {
            f.setAccessible(true);
            f.set(target, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /** Calls m with arg, or with no arguments when m takes none. */
    private static void invoke(Method m, Object target, Object arg) {
        try {
            m.setAccessible(true);
            if (m.getParameterTypes().length == 0) {
                m.invoke(target);
            } else {
                m.invoke(target, arg);
            }
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
