/*
 * Wraps one process bean and runs its registered steps by name, turning each step's return value
 * or thrown exception into a ProcessResult. executeStep puts the process and step ids into the
 * argument map, runs the step and maps its value through getResult. A failed result triggers the
 * optional failure handler. A thrown exception goes to handleException, which picks a registered
 * exception handler, publishes an exception event with metadata and maps the handler's outcome.
 * Steps and exception handlers are added before execution, and the other handlers are set through
 * setters.
 */
package io.taltenor.processing;

import com.fasterxml.jackson.databind.JsonNode;

import io.micrometer.tracing.Tracer;
import io.taltenor.processing.event.EventService;
import io.taltenor.processing.event.ProcessExceptionEvent;
import io.taltenor.processing.util.ReflectionUtil;
import io.taltenor.processing.util.ThreadUtil;

import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.ClassUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.util.Assert;

/**
 * Encapsulates all the steps, exception handlers, metadata handlers etc., of a registered process bean.
 * @param <T> processor bean type
 */
@Slf4j
public class ProcessorAdapter<T> implements Processor<T> {

    private final Tracer tracer;
    private final EventService eventService;
    @Getter private final T bean;
    @Getter private final String name;
    @Getter private final String description;
    @Getter private final Class<?> processClass;
    @Getter @Setter private long retryDelay;
    /**
     * Keyed by each step's method name. Insertion order is kept, so getSteps lists steps in
     * registration order. Re-adding a method name replaces the step but keeps its original
     * position.
     */
    private final Map<String, ProcessorStep> steps = new LinkedHashMap<>();
    private final List<ProcessorExceptionHandler> exceptionHandlers = new ArrayList<>();
    /**
     * The metadata, failure and cancellation handlers are optional. When one is null, its execute
     * method in this class does nothing, or returns null for metadata.
     */
    @Getter @Setter private ProcessorMetadataHandler<T> metadataHandler;
    @Getter @Setter private ProcessorFailureHandler<T> failureHandler;
    @Getter @Setter private ProcessorCancellationHandler<T> cancellationHandler;

    public ProcessorAdapter(Tracer tracer, EventService eventService, T bean, String name, String description) {
        this.tracer = tracer;
        this.eventService = eventService;
        this.bean = bean;
        this.name = name;
        // Reads the runtime class of the bean, so bean must not be null.
        this.processClass = bean.getClass();
        this.description = description;
    }

    @Override
    public <V> ProcessResult<V> executeStep(UUID processId, UUID stepId, String stepName, Map<String, Object> args) {
        // Looks the step up under the method name it was added with. An unknown name throws
        // IllegalStateException instead of producing a result.
        var step = getStep(stepName).orElseThrow(() -> new IllegalStateException(String.format("Process '%s' - no step named '%s'", getName(), stepName)));
        return executeStep(processId, stepId, step, args);
    }

    @Override
    public <V> ProcessResult<V> executeStep(UUID processId, UUID stepId, ProcessorStep step, Map<String, Object> args) {
        try {
            // Writes the ids into the caller's map, so args must be mutable. The same map is later
            // passed to the failure, exception and metadata handlers.
            args.put("__process_id__", processId);
            args.put("__step_id__", stepId);
            var value = step.execute(args);
            var result = getResult(processId, step, value, () -> ProcessResult.<V>value((V) value).success());
            // The failure handler runs only when a step returned normally with a failed result.
            // Thrown exceptions take the handleException path, which does not call it.
            if (result.isFailed()) {
                executeFailureHandler(args);
            }
            return result;
        } catch (ProcessException e) {
            // A ProcessException is unwrapped so that handler lookup matches the class of the
            // underlying cause.
            return handleException(processId, step, args, e.getCause());
        } catch (Throwable t) {
            return handleException(processId, step, args, t);
        }
    }

    private <V> ProcessResult<V> handleException(UUID processId, ProcessorStep step, Map<String, Object> args, Throwable t) {
        // Only Boolean.TRUE under this key suppresses handling. The failure is then reported as a
        // warning, and no handler, event or metadata call happens.
        if (Boolean.TRUE.equals(args.get("__ignore_failures__"))) {
            log.debug("Process {} collection step {} ({}) failed but it is marked to ignore failures, proceeding",
                processId, step.getStepName(), step.getMethodName());
            return ProcessResult.warning();
        }
        log.debug("Process {} - processing of step {} ({}) failed", processId, step.getStepName(), step.getMethodName(), t);
        // With no matching handler, the exception propagates as a ProcessException naming the
        // process and the step method.
        var exceptionHandler = getExceptionHandler(t).orElseThrow(() -> new ProcessException(getName(), step.getMethodName(), t));
        var value = exceptionHandler.execute(processId, t, args);
        // Metadata is fetched for every handled exception, and the event is published before the
        // result is built.
        var exceptionEvent = new ProcessExceptionEvent(processId, getName(), "", args, value, t, executeMetadataHandler(args));
        eventService.exceptionHandled(exceptionEvent);
        // For a non-void step, the handler's ProcessResult is returned as is through getResult.
        // For a void step, the handler value is wrapped in a failed result.
        return getResult(processId, step, value, () -> ProcessResult.<V>value((V) value).fail());
    }

    /**
     * Maps a raw step value by checking, in order: void step, null, Boolean, ProcessResult,
     * String, then anything else. For example, a String step returning "  " gives a failed result
     * holding that value, "ok" gives a successful one, and Boolean false gives a failed result
     * with no value.
     */
    private <V> ProcessResult<V> getResult(UUID processId, ProcessorStep step, Object value, Supplier<ProcessResult<V>> voidValueSupplier) {
        // Only a void return type passes this test. Such steps always take the supplied default,
        // whatever the value.
        if (void.class.isAssignableFrom(step.getReturnType())) {
            return ThreadUtil.withTrace(tracer, voidValueSupplier).get();
        }
        if (value == null) {
            return ProcessResult.fail();
        }
        if (ClassUtils.isAssignable(value.getClass(), Boolean.class)) {
            return ProcessResult.<V>processId(processId).result((boolean) value).build();
        }
        if (ProcessResult.class.isAssignableFrom(value.getClass())) {
            return (ProcessResult<V>) value;
        }
        if (String.class.isAssignableFrom(value.getClass())) {
            return ProcessResult.<V>processId(processId).value((V) value).result(StringUtils.isNotBlank((String) value)).build();
        }
        return ProcessResult.<V>processId(processId).value((V) value).success();
    }

    @Override
    public List<ProcessorStep> getSteps() {
        // Returns a copy, so callers cannot change the registered steps.
        return new ArrayList<>(steps.values());
    }

    @Override
    public Optional<ProcessorStep> getStep(String stepName) {
        return Optional.ofNullable(steps.get(stepName));
    }

    @Override
    public void add(ProcessorStep step) {
        steps.put(step.getMethodName(), step);
    }

    @Override
    public List<ProcessorExceptionHandler> getExceptionHandlers() {
        return new ArrayList<>(exceptionHandlers);
    }

    @Override
    public void add(ProcessorExceptionHandler exceptionHandler) {
        // Overlap means an exact class shared between the two handlers' lists. Handlers for a
        // class and for its superclass are both allowed.
        var overlap = exceptionHandlers.stream()
            .filter(eha -> eha.getExceptions().stream().distinct().anyMatch(t -> exceptionHandler.getExceptions().contains(t)))
            .collect(Collectors.toCollection(ArrayList::new));
        // A duplicate raises IllegalArgumentException and leaves the list unchanged.
        Assert.isTrue(overlap.isEmpty(), "Multiple exception handlers for the same exception in " + getName());
        exceptionHandlers.add(exceptionHandler);
    }

    @Override
    public Optional<ProcessorExceptionHandler> getExceptionHandler(Throwable throwable) {
        // Searches in two passes. The first looks for an exact class match, which add keeps
        // unique. The second looks for any handler whose class is a supertype of the thrown one.
        // In the second pass several handlers can match: handlers for IOException and Exception
        // both match a FileNotFoundException, and findAny returns one without ranking by
        // specificity.
        var optionalExceptionHandlerByExactMatch = exceptionHandlers.stream()
            .filter(handler -> handler.getExceptions().stream().anyMatch(t -> {
                log.debug("comparing {} and {} equal = {}", throwable.getClass(), t, t.equals(throwable.getClass()));
                return t.equals(throwable.getClass());
            }))
            .findAny();
        return optionalExceptionHandlerByExactMatch.or(() -> exceptionHandlers.stream()
            .filter(handler -> handler.getExceptions().stream().anyMatch(t -> {
                log.debug("comparing {} and {} assignable = {}", throwable.getClass(), t, t.isAssignableFrom(throwable.getClass()));
                return t.isAssignableFrom(throwable.getClass());
            }))
            .findAny());
    }

    @Override
    public JsonNode executeMetadataHandler(Map<String, Object> args) {
        return Optional.ofNullable(metadataHandler).map(handler -> handler.execute(args)).orElse(null);
    }

    @Override
    public void executeCancellationHandler(Map<String, Object> args) {
        Optional.ofNullable(cancellationHandler).ifPresent(handler -> handler.execute(args));
    }

    @Override
    public void executeFailureHandler(Map<String, Object> args) {
        Optional.ofNullable(failureHandler).ifPresent(handler -> handler.execute(args));
    }

    @Override
    public boolean hasMethod(String methodName, Map<String, Object> args) {
        if (StringUtils.isBlank(methodName)) {
            return false;
        }
        try {
            var parameters = ReflectionUtil.getParameters(ReflectionUtil.getTargetClass(getBean()), methodName);
            var methodHandle = ReflectionUtil.getMethodHandle(getBean(), methodName);
            var arguments = getArguments(methodName, args, Arrays.asList(parameters));
            // True only when the handle resolved and every parameter got an argument. For example,
            // a two-parameter method checked with null args gets an empty array and yields false.
            // Any lookup or argument error also yields false.
            return (methodHandle != null && parameters.length == arguments.length);
        } catch (Exception e) {
            log.debug("Method {} does not exist on class {}", methodName, this.getBean().getClass(), e);
            return false;
        }
    }

    @Override
    public <R> ProcessResult<R> executeHandlerMethod(String methodName, Map<String, Object> args) {
        log.debug("Executing failure step '{}' in process '{}'", methodName, getName());
        try {
            var parameters = ReflectionUtil.getParameters(ReflectionUtil.getTargetClass(getBean()), methodName);
            var methodHandle = ReflectionUtil.getMethodHandle(getBean(), methodName);
            var arguments = getArguments(methodName, args, Arrays.asList(parameters));
            // asSpreader lets one Object array supply the positional arguments, with the bean as
            // the receiver.
            var result = methodHandle
                .asSpreader(arguments.getClass(), arguments.length)
                .invoke(getBean(), arguments);
            // A null result, which includes that of a void method, or any value that is not a
            // ProcessResult becomes a failed result carrying that value.
            if (result == null || !ClassUtils.isAssignable(result.getClass(), ProcessResult.class)) {
                log.warn("Failure/Exception handler method returns {}, not the required {} type. Assuming failure.",
                    ClassUtils.getSimpleName(result, "void"), ProcessResult.class.getSimpleName());
                return ProcessResult.<R>value((R) result).fail();
            }
            return (ProcessResult<R>) result;
        } catch (Error | RuntimeException e) {
            throw e;
        } catch (Throwable t) {
            throw new ProcessException(getName(), methodName, t);
        }
    }

    @Override
    public <R> ProcessResult<R> executeHandlerMethod(String methodName, Map<String, Object> args, Throwable t) {
        // Stores the throwable in the caller's map, so args must be non-null and mutable, and the
        // key stays there after the call.
        args.put("__throwable__", t);
        return executeHandlerMethod(methodName, args);
    }

    private Object[] getArguments(String methodName, Map<String, Object> args, List<Parameter> parameters) {
        // With null args an empty array is returned, which matches only a parameterless method.
        if (args != null) {
            try {
                return ReflectionUtil.getMethodArguments(parameters, args);
            } catch (WrongMethodTypeException e) {
                // Rethrown with the method and process names added to the message.
                throw new WrongMethodTypeException(String.format("Failure method '%s' in process '%s' - incorrect arguments: %s",
                    methodName, getName(), e.getMessage()));
            }
        }
        return new Object[0];
    }

    @Override
    public String toString() {
        return "ProcessorAdapter{name='%s', processClass=%s}".formatted(name, processClass);
    }

}
