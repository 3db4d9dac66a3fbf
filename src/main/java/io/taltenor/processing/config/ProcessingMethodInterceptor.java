/*
 * Intercepts calls on a proxied process bean. A method carrying @Next is not run directly; it is
 * handed to the process executor as the starting step, with arguments keyed by parameter name. The
 * executor's ProcessResult is then shaped to the method's return type. Any other method runs as
 * normal.
 */
package io.taltenor.processing.config;

import io.taltenor.processing.ProcessException;
import io.taltenor.processing.ProcessResult;
import io.taltenor.processing.Processor;
import io.taltenor.processing.executor.ProcessContextHolder;
import io.taltenor.processing.executor.ProcessExecutor;
import io.taltenor.processing.stereotypes.Next;

import java.lang.reflect.Parameter;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.IntStream;

import lombok.extern.slf4j.Slf4j;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.lang3.ClassUtils;
import org.springframework.core.annotation.MergedAnnotation;
import org.springframework.core.annotation.MergedAnnotations;

/**
 * A Method interceptor that helps provide AOP-like capabilities to proxied
 * processes/steps.
 */
@Slf4j
public class ProcessingMethodInterceptor implements MethodInterceptor {
    /**
     * The executor runs the process; processor identifies which process this proxy belongs to.
     */
    private final ProcessExecutor processExecutor;
    private final Processor<?> processor;

    public <T> ProcessingMethodInterceptor(final ProcessExecutor processExecutor,
                                           final Processor<T> processor) {
        this.processExecutor = processExecutor;
        this.processor = processor;
    }

    @Override
    public Object invoke(MethodInvocation methodInvocation) throws Throwable {
        String methodName = methodInvocation.getMethod().getName();
        log.trace("Intercepted execution of {}", methodName);

        // try to find an annotation on the intercepted method
        MergedAnnotations annotations = MergedAnnotations.from(methodInvocation.getMethod());
        // Only @Next marks an entry point here; a method carrying @Step alone runs directly
        // through proceed below.
        MergedAnnotation<Next> stepAnnotation = annotations.get(Next.class);

        if (stepAnnotation.isPresent()) {
            log.trace("Method {} is a step, executing step adapter", methodName);

            final ProcessResult<?> result;
            try {
                result = processExecutor.start(processor,
                        methodName,
                        collectArguments(methodInvocation.getMethod().getParameters(),
                                methodInvocation.getArguments()));
            } catch (ProcessException e) {
                // Unwraps ProcessException so callers of the proxied method see the step's own
                // exception.
                throw e.getCause();
            }

            return processResult(methodInvocation, result);
        }

        // if we can't find a step annotation, execute the method normally
        return methodInvocation.proceed();
    }

    /**
     * Used to determine what to return based on the result and return type
     * of the method being proxied.
     *
     * @param methodInvocation The intercepted method
     * @param result The result of executing the subprocess
     *
     * @return The return value for the proxied subprocess method
     */
    private Object processResult(MethodInvocation methodInvocation,
                                 ProcessResult<?> result) {
        if (result == null) {
            return null;
        }

        // A parent id in ProcessContextHolder means this call runs as a subprocess of another
        // process.
        boolean isSubprocess = (ProcessContextHolder.getParentId() != null);

        // ClassUtils.isAssignable autoboxes, so both boolean and Boolean return types get the
        // success flag; a run that succeeded yields true.
        if (ClassUtils.isAssignable(methodInvocation.getMethod().getReturnType(), Boolean.class)) {
            if (isSubprocess) {
                log.warn("A subprocess returning a primitive fails if paused, consider returning a ProcessResult");
            }

            return result.isSuccessful();
        } else if (void.class.isAssignableFrom(methodInvocation.getMethod().getReturnType())) {
            if (isSubprocess) {
                log.warn("A subprocess returning void fails if paused, consider returning a ProcessResult");
            }

            return null;
        } else if (ProcessResult.class.isAssignableFrom(methodInvocation.getMethod().getReturnType())) {
            // return the entire result object as is
            return result;
        } else {
            if (isSubprocess) {
                log.warn("A subprocess returning an object fails if paused, consider returning a ProcessResult");
            }

            // Any other return type gets the result's value, so a step returning an order hands
            // that order to the caller.
            return result.getValue();
        }
    }

    /**
     * Pairs each parameter's reflected name with the value at the same position, so a call with
     * two values gives a two-entry map. Names are the source names only when compiled with
     * -parameters, and otherwise arg0, arg1 and so on.
     */
    private Map<String, Object> collectArguments(Parameter[] parameters, Object[] args) {
        Map<String, Object> arguments = new HashMap<>();
        IntStream.range(0, args.length)
                .forEach(idx -> arguments.put(parameters[idx].getName(), args[idx]));

        return arguments;
    }
}
