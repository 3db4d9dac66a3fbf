/*
 * Wraps one step method of a process bean, reading its @Next and @Step annotations once at
 * construction and resolving a method handle for it. At execution, named properties become the
 * argument array and the handle is invoked on the process's bean. Failures carry the step and
 * process names.
 */
package io.taltenor.processing;

import io.taltenor.processing.stereotypes.Next;
import io.taltenor.processing.stereotypes.Step;
import io.taltenor.processing.util.ReflectionUtil;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.core.annotation.MergedAnnotation;

/**
 * Wraps a method decorated with @Step, this should generally not be
 * instantiated directly.
 */
@Getter
@Slf4j
public class ProcessorStepAdapter<T> implements ProcessorStep {

    private final Processor<T> processor;
    private final String methodName;
    private final String next;
    private final boolean updatesMetadata;
    private final String stepName;
    private final String description;
    private final MethodHandle methodHandle;
    private final List<Parameter> parameters;
    private final Class<?> returnType;

    public ProcessorStepAdapter(MergedAnnotation<Next> next,
                                MergedAnnotation<Step> step,
                                Processor<T> processor,
                                Method method) {

        // Without @Next, or with a blank value, the step has no successor and next stays null.
        String nextAnnotationValue = null;
        if (next.isPresent()) {
            nextAnnotationValue = next.getString("value");
        }

        String nameAnnotationValue = null;
        String descriptionAnnotationValue = null;
        boolean updatesMetadataValue = false;

        if (step.isPresent()) {
            nameAnnotationValue = step.getString("name");
            descriptionAnnotationValue = step.getString("description");
            updatesMetadataValue = step.getBoolean("updatesMetadata");
        }

        this.processor = processor;
        methodName = method.getName();
        this.next = StringUtils.isNotBlank(nextAnnotationValue) ? nextAnnotationValue : null;
        updatesMetadata = BooleanUtils.isTrue(updatesMetadataValue);
        // Names fall back in a chain: a method validate with no @Step name gets step name
        // validate, and with no description either its description is also validate.
        stepName = StringUtils.isNotBlank(nameAnnotationValue) ? nameAnnotationValue : methodName;
        description = StringUtils.isNotBlank(descriptionAnnotationValue) ? descriptionAnnotationValue : stepName;
        // Needs processor assigned above, since getBean reads it; only the bean and the method
        // name are passed to the lookup, not the parameter types.
        methodHandle = ReflectionUtil.getMethodHandle(getBean(), method.getName());
        parameters = Arrays.asList(method.getParameters());
        returnType = method.getReturnType();
    }

    @Override
    public Object execute(Map<String, Object> properties) {
        log.debug("Executing step '{}' in process '{}'",
                (StringUtils.isNotBlank(getStepName()) ? getStepName() : getMethodName()),
                getProcessor().getName());
        Object[] arguments;

        try {
            // Builds the argument array from properties using the declared parameters; a mismatch
            // is rethrown with step and process names added so the failing step can be located.
            arguments = ReflectionUtil.getMethodArguments(parameters, properties);
        } catch (WrongMethodTypeException e) {
            throw new WrongMethodTypeException(String.format("Step '%s' in process '%s' - incorrect arguments: %s",
                    (StringUtils.isNotBlank(getStepName()) ? getStepName() : getMethodName()),
                    getProcessor().getName(),
                    e.getMessage()));
        }

        try {
            // asSpreader turns the array into trailing positional arguments after the bean, so a
            // two-parameter step receives arguments[0] and arguments[1].
            return methodHandle
                    .asSpreader(arguments.getClass(), arguments.length)
                    .invoke(getBean(), arguments);
        } catch (Error | RuntimeException e) {
            // Unchecked exceptions and errors pass through untouched; only checked throwables are
            // wrapped in ProcessException.
            throw e;
        } catch (Throwable t) {
            throw new ProcessException(getProcessor().getName(), (StringUtils.isNotBlank(getStepName()) ? getStepName() : getMethodName()), t);
        }
    }


    /**
     * Read from the processor on each call rather than cached here.
     */
    private T getBean() {
        return processor.getBean();
    }
}
