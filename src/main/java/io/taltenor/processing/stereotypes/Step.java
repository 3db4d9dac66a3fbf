package io.taltenor.processing.stereotypes;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names and describes a step method.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Documented
public @interface Step {

    /**
     * @return the step name, the method name when blank
     */
    String name() default "";

    /**
     * @return the step description or a description expression, the step name when blank
     */
    String description() default "";

    /**
     * @return whether the step changes what the @Metadata method returns
     */
    boolean updatesMetadata() default false;
}
