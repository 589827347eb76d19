// Replacement for this fork's ActiveAndroid @Column annotation, written from this app's calls.
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field of a {@link com.activeandroid.Model} as a column of the class's table. The column
 * takes the field's name unless {@link #name()} gives one.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {

    enum ForeignKeyAction {
        CASCADE, NO_ACTION
    }

    String name() default "";

    /**
     * For a field holding another model: what happens to this row when the referenced row is
     * deleted. NO_ACTION adds no foreign key clause.
     */
    ForeignKeyAction onDelete() default ForeignKeyAction.NO_ACTION;
}
