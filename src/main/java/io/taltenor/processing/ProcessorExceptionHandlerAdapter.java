/*
 * Adapts a bean method to ProcessorExceptionHandler and normalises whatever the method returns
 * into a ProcessResult. The method is resolved by name once. execute binds its parameters from a
 * copy of the arguments plus the thrown exception, then invokes it. getExceptions gives the
 * classes this handler claims, which ProcessorAdapter uses for matching and overlap checks.
 */
package io.taltenor.processing;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.taltenor.processing.util.ReflectionUtil;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ProcessorExceptionHandlerAdapter implements ProcessorExceptionHandler {

    @Getter private final List<Class<? extends Throwable>> exceptions;
    @Getter private final Object bean;
    @Getter private final String beanName;
    @Getter private final String methodName;
    @Getter private final MethodHandle methodHandle;
    @Getter private final List<Parameter> parameters;

    public ProcessorExceptionHandlerAdapter(List<Class<? extends Throwable>> exceptions, Object bean, String beanName, Method method) {
        this.exceptions = exceptions;
        this.bean = bean;
        this.beanName = beanName;
        this.methodName = method.getName();
        // The handle is looked up by name on the bean, while the parameter list comes from the
        // given Method.
        this.methodHandle = ReflectionUtil.getMethodHandle(bean, method.getName());
        this.parameters = Arrays.asList(method.getParameters());
    }

    @Override
    public ProcessResult<Object> execute(UUID processId, Throwable t, Map<String, Object> arguments) {
        Object[] args;
        try {
            // Copying keeps the caller's map unchanged, so the __throwable__ entry is seen only by
            // this handler.
            var newArgs = new HashMap<>(arguments);
            newArgs.put("__throwable__", t);
            args = ReflectionUtil.getMethodArguments(parameters, newArgs);
        } catch (WrongMethodTypeException e) {
            throw new WrongMethodTypeException(String.format("Exception handler '%s' in process '%s' - incorrect arguments: %s",
                    methodName, beanName, e.getMessage()));
        }
        try {
            var result = methodHandle
                .asSpreader(args.getClass(), args.length)
                .invoke(bean, args);
            // A void method invoked through a handle returns null, so it ends up here as a
            // failure.
            if (result == null) {
                return ProcessResult.processId(processId).fail();
            }
            if (void.class.isAssignableFrom(result.getClass())) {
                return ProcessResult.processId(processId).fail();
            }
            // A Boolean becomes the outcome directly, with no value: true succeeds and false
            // fails.
            if (boolean.class.isAssignableFrom(result.getClass()) || Boolean.class.isAssignableFrom(result.getClass())) {
                return ProcessResult.<Object>processId(processId).result((boolean) result).build();
            }
            if (ProcessResult.class.isAssignableFrom(result.getClass())) {
                return (ProcessResult<Object>) result;
            }
            // A String is kept as the value but always marks failure.
            if (String.class.isAssignableFrom(result.getClass())) {
                return ProcessResult.<Object>processId(processId).value(result).result(false).build();
            }
            // Any other object is serialised to JSON with a new ObjectMapper. For example, a map
            // {a=1} becomes the value {"a":1} on a failed result. A serialisation error falls into
            // the catch below.
            var objectMapper = new ObjectMapper();
            var serializedResult = objectMapper.writeValueAsString(result);
            return ProcessResult.<Object>processId(processId).value(serializedResult).fail();
        } catch (Error e) {
            throw e;
        } catch (Throwable throwable) {
            log.warn("Exception handler threw an exception while handling exception {}", t.getMessage(), throwable);
            throw new ProcessException("", "", throwable);
        }
    }

    @Override
    public String getName() {
        return getMethodName();
    }

}
