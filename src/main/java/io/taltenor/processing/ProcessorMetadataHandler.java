/*
 * Wraps a bean method that builds JSON metadata for a process. ProcessorAdapter attaches the
 * metadata to exception events. The handle is resolved once, and each call binds parameters from
 * the argument map before invoking the method on the processor's bean.
 */
package io.taltenor.processing;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.NullNode;

import io.taltenor.processing.stereotypes.Metadata;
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

import org.springframework.util.Assert;

/**
 * Encapsulates a method with the @Metadata annotation
 * @param <T> process bean type
 */
@Slf4j
@Getter
public class ProcessorMetadataHandler<T> {

    private final Processor<T> processor;
    private final String methodName;
    private final MethodHandle methodHandle;
    private final List<Parameter> parameters;
    private final Class<?> returnType;

    public ProcessorMetadataHandler(Processor<T> processor, Method method) {
        this.processor = processor;
        this.methodName = method.getName();
        // getBean delegates to the processor, so the processor must already hold its bean here.
        this.methodHandle = ReflectionUtil.getMethodHandle(getBean(), method.getName());
        this.parameters = Arrays.asList(method.getParameters());
        this.returnType = method.getReturnType();
        // The return type must be JsonNode or a subtype, which guarantees the cast in execute. Any
        // other type fails with IllegalArgumentException.
        Assert.isTrue(JsonNode.class.isAssignableFrom(returnType),
            String.format("@%s must decorate a method that returns a JsonNode", Metadata.class.getSimpleName()));
    }

    private T getBean() {
        return processor.getBean();
    }

    public JsonNode execute(Map<String, Object> args) {
        log.debug("Executing metadata handler in process '{}'", getProcessor().getName());
        Object[] arguments;
        try {
            arguments = ReflectionUtil.getMethodArguments(parameters, args);
        } catch (WrongMethodTypeException e) {
            // Argument mismatches are not caught as invocation failures: they propagate, with the
            // process name added to the message.
            throw new WrongMethodTypeException(String.format("Metadata handler in process '%s' - incorrect arguments: %s",
                    getProcessor().getName(), e.getMessage()));
        }
        try {
            // A null returned by the method is passed on as null.
            return (JsonNode) methodHandle
                .asSpreader(arguments.getClass(), arguments.length)
                .invoke(getBean(), arguments);
        } catch (Throwable t) {
            log.error("Unable to get metadata from {} {}, returning Null node", getProcessor().getName(), getMethodName(), t);
            // An invocation failure yields NullNode, whereas ProcessorAdapter returns plain null
            // when no metadata handler is set.
            return NullNode.getInstance();
        }
    }

}
