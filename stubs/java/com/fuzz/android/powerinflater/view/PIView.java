// Replacement for the com.fuzz.android toolkit's PIView annotation, written from this app's calls.
package com.fuzz.android.powerinflater.view;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field that {@link PowerInflater} binds to the view whose id name is the field name,
 * or to the view with the given {@link #id()}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PIView {
    int id() default 0;
}
