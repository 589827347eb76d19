// Replacement for the com.fuzz.android toolkit's PIMenuMethod annotation, written from this app's calls.
package com.fuzz.android.powerinflater.menuitem;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an {@code onMenuItemClickX()} or {@code onMenuItemClickX(MenuItem)} method, the click
 * handler of the menu item whose id name is {@code x}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PIMenuMethod {
}
