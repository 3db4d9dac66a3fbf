/*
 * Marks a configuration class to turn processing on, importing the registrar that registers
 * @Process classes and the processing configuration. It applies when processing.enabled is true or
 * absent. The default basePackages entry is an empty string, which the registrar drops, so the
 * scan then covers the annotated class's own package.
 */
package io.taltenor.processing.config;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Import;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Documented
@Import({
        EnableProcessingBeanDefinitionRegistrar.class,
        ProcessingConfiguration.class
})
@ConditionalOnProperty(value = "processing.enabled", havingValue = "true", matchIfMissing = true)
public @interface EnableProcessing {

    /**
     * Base packages to scan
     *
     * @return The packages to scan for @Process annotations
     */
    String[] basePackages() default {""};
}
