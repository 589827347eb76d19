// Replacement for the com.fuzz.android toolkit's PowerMenu, written from this app's calls.
package com.fuzz.android.powerinflater.menuitem;

import android.content.Context;
import android.view.Menu;

import com.fuzz.android.powerinflater.view.PowerInflater;

/**
 * Installs a target's {@link PIMenuMethod} handlers on a menu.
 */
public class PowerMenu {

    public static void setOnMenuItemClicks(Object target, Context context, Menu menu) {
        PowerInflater.setNativeOnMenuItemClicks(target, context, menu);
    }
}
