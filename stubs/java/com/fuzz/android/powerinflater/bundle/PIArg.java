// Replacement for the com.fuzz.android toolkit's PIArg annotation, written from this app's calls.
package com.fuzz.android.powerinflater.bundle;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field that {@link Bundler#loadBundle} fills from the bundle value named like the field,
 * or {@link #argName()} when given.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PIArg {
    String argName() default "";
}
