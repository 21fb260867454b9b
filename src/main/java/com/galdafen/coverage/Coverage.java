package com.galdafen.coverage;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to specify that class represents coverage group or field
 */
@Target({ElementType.TYPE, ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Documented
public @interface Coverage {

    /**
     * Optional target aspect name
     */
    String aspect() default "";

    /**
     * Optional coverage element/element prefix name.
     */
    String name() default "";

    /**
     * Combinator for coverage spaces, INHERIT by default.
     */
    CoverageCombinator comb() default CoverageCombinator.INHERIT;

    /**
     * The namespace to place coverage elements to if non-empty.
     */
    String prefix() default "";

    /**
     * If true, resulting coverage space is flattened to parent; false by default.
     */
    boolean flatten() default false;
}
