package io.taltenor.processing.stereotypes;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class as a process: its steps are run as a tracked process by the proxy that @EnableProcessing registers under the process name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Documented
public @interface Process {

    /**
     * @return the process name, the class's simple name when blank
     */
    String name() default "";

    /**
     * @return the process description or a description expression, the name when blank
     */
    String description() default "";
}
