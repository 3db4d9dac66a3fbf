package io.taltenor.processing.stereotypes;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method that handles the exceptions that the steps of its process throw.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Documented
public @interface ExceptionHandler {

    /**
     * @return the exceptions handled, any Throwable when empty
     */
    Class<? extends Throwable>[] value() default {};
}
