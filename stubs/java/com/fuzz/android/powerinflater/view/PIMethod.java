// Replacement for the com.fuzz.android toolkit's PIMethod annotation, written from this app's calls.
package com.fuzz.android.powerinflater.view;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a {@code setupX(view)} method, called once view {@code x} is bound, or an
 * {@code onClickX()} method, set as view {@code x}'s click handler. {@link #id()} names the view
 * instead of the method name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PIMethod {
    int id() default 0;
}
