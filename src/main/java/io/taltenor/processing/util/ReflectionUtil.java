/*
 * Resolves methods by name on beans and binds their arguments from a name-to-value map. getMethod
 * searches the class, its public inherited members and its superclass chain, and getMethodHandle
 * and getParameters build on it. The getMethodHandle(Object, ...) overload first unwraps Spring
 * AOP proxies through getTargetClass. getMethodArguments fills each parameter from the map, and
 * getMissingParameters checks ahead of time which parameters such a map could not fill. Parameters
 * marked CollectionArg, ResultArg, ProcessId or StepId are bound from reserved keys instead of by
 * name.
 */
package io.taltenor.processing.util;

import io.taltenor.processing.stereotypes.CollectionArg;
import io.taltenor.processing.stereotypes.ProcessId;
import io.taltenor.processing.stereotypes.ResultArg;
import io.taltenor.processing.stereotypes.StepId;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.ClassUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.BeanInitializationException;
import org.springframework.core.annotation.MergedAnnotation;
import org.springframework.core.annotation.MergedAnnotations;
import org.springframework.util.Assert;

/**
 * Utility class for reflection operations.
 */
@Slf4j
@UtilityClass
public final class ReflectionUtil {

    /**
     * Resolves the values for the given method parameters from the available arguments.
     *
     * @param parameters The method parameters (to be supplied with values)
     * @param args The arguments
     * @return The method arguments
     * @throws WrongMethodTypeException if a parameter can't be matched to an argument
     */
    public static Object[] getMethodArguments(List<Parameter> parameters, Map<String, Object> args) {
        // Each parameter is resolved on its own, in declaration order, so the array lines up with
        // the parameter list. The first parameter that can't be resolved aborts the whole call
        // with an exception.
        return parameters
                    .stream()
                    .map(parameter -> {
                        // Resolution order is fixed. A Throwable-typed parameter takes any
                        // compatible value in the map; otherwise a value under the parameter's own
                        // name; otherwise a reserved key chosen by a marker annotation.
                        // Parameter.getName yields arg0, arg1 and so on when the class was
                        // compiled without parameter names, so name matching then only works
                        // against those keys.
                        final Optional<Object> namedArgument = getExceptionByType(args, parameter)
                                .or(() -> getArgumentByName(args, parameter))
                                .or(() -> {
                                    // Only the first marker found is honoured, checked in the
                                    // order CollectionArg, ResultArg, ProcessId, StepId. A marked
                                    // parameter whose reserved value is absent or of the wrong
                                    // type yields empty and does not go on to the next marker.
                                    final MergedAnnotations annotations = MergedAnnotations.from(parameter);
                                    final MergedAnnotation<CollectionArg> collectionArgAnnotation = annotations.get(CollectionArg.class);
                                    if (collectionArgAnnotation.isPresent()) {
                                        return Optional.ofNullable(args.get("__collection_arg__"))
                                                .filter(o -> ClassUtils.isAssignable(o.getClass(), parameter.getType()));
                                    }
                                    final MergedAnnotation<ResultArg> resultArgAnnotation = annotations.get(ResultArg.class);
                                    if (resultArgAnnotation.isPresent()) {
                                        return Optional.ofNullable(args.get("__result_arg__"))
                                                .filter(o -> ClassUtils.isAssignable(o.getClass(), parameter.getType()));
                                    }

                                    final MergedAnnotation<ProcessId> processIdAnnotation = annotations.get(ProcessId.class);
                                    if (processIdAnnotation.isPresent()) {
                                        return Optional.ofNullable(args.get("__process_id__"))
                                                .filter(o -> ClassUtils.isAssignable(o.getClass(), parameter.getType()));
                                    }

                                    final MergedAnnotation<StepId> stepIdAnnotation = annotations.get(StepId.class);
                                    if (stepIdAnnotation.isPresent()) {
                                        return Optional.ofNullable(args.get("__step_id__"))
                                                .filter(o -> ClassUtils.isAssignable(o.getClass(), parameter.getType()));
                                    }

                                    return Optional.empty();
                                });
                        // The message tells apart a name whose value has an incompatible type from
                        // a name that is absent. Example: parameter Order order with args {order:
                        // a String} reports a different type. A key mapped to null counts as
                        // absent.
                        return namedArgument.orElseThrow(() -> {
                            return
                                Optional.ofNullable(args.get(parameter.getName()))
                                    .map(argument -> new WrongMethodTypeException(
                                            String.format("Missing a parameter named '%s' of type %s, it's null or has an incorrect type, there is an argument named '%s' but it is of a different type %s",
                                            parameter.getName(), parameter.getType(), parameter.getName(), argument)))
                                    .orElseGet(() -> new WrongMethodTypeException(
                                            String.format("Missing a parameter named '%s' of type %s, it's null or has an incorrect type, there is no argument named '%s' available",
                                            parameter.getName(), parameter.getType(), parameter.getName())));
                        });
                    })
                    .toArray();
    }


    /**
     * ClassUtils.isAssignable autoboxes, so an Integer value satisfies an int parameter; a null
     * value is treated as no argument.
     */
    private static Optional<Object> getArgumentByName(Map<String, Object> args, Parameter parameter) {
        final Optional<Object> argument = Optional.ofNullable(args.get(parameter.getName()));
        return argument.filter(o -> ClassUtils.isAssignable(o.getClass(), parameter.getType()));
    }

    /**
     * Scans every map value regardless of key. When several compatible Throwables are present, the
     * first in the map's iteration order wins; non-Throwable parameters skip the scan.
     */
    private static Optional<Object> getExceptionByType(Map<String, Object> args, Parameter parameter) {
        final Optional<Object> exceptionArgument;
        if (Throwable.class.isAssignableFrom(parameter.getType())) {
            exceptionArgument = args.values()
                                    .stream()
                                    .filter(Objects::nonNull)
                                    .filter(o -> parameter.getType().isAssignableFrom(o.getClass()))
                                    .findFirst();
        } else {
            exceptionArgument = Optional.empty();
        }
        return exceptionArgument;
    }

    /**
     * Looks up methods on the proxy's target class, so methods declared only on the target are
     * found.
     */
    public static MethodHandle getMethodHandle(Object bean, String methodName) {
        final Class<?> beanType = getTargetClass(bean);
        return getMethodHandle(beanType, methodName);
    }

    public static MethodHandle getMethodHandle(Class<?> beanType, String methodName) {
        // Spring's Assert throws IllegalArgumentException here, before any lookup.
        Assert.isTrue(StringUtils.isNotBlank(methodName), "Can't get methodHandler without name in bean type " + beanType.getName());
        try {
            final Method method = getMethod(beanType, methodName);
            // Accessibility is enabled only for unreflect, so non-public methods can be turned
            // into handles. The handle keeps its access after the flag is reset.
            method.setAccessible(true);
            final MethodHandles.Lookup lookup = MethodHandles.lookup();
            final MethodHandle methodHandle = lookup.unreflect(method);
            method.setAccessible(false);
            return methodHandle;
        } catch (IllegalAccessException e) {
            throw new BeanInitializationException(String.format("Unable to access the method matching the name '%s'", methodName), e);
        }
    }

    public static Parameter[] getParameters(Class<?> beanType, String methodName) {
        Assert.isTrue(StringUtils.isNotBlank(methodName), "Can't get parameters for a method without name in bean type " + beanType.getName());
        final Method method = getMethod(beanType, methodName);
        method.setAccessible(true);
        final Parameter[] parameters = method.getParameters();
        method.setAccessible(false);
        return parameters;
    }

    /**
     * Candidates are sorted by ascending parameter count, so both non-empty branches return the
     * overload with the fewest parameters. Because the sort is stable, overloads with equal counts
     * keep the order of getMethodsRecursively.
     */
    public static Method getMethod(Class<?> beanType, String methodName) {
        final List<Method> methods = getMethodsRecursively(beanType);
        final List<Method> matchingMethods = methods.stream()
                .filter(m -> m.getName().equals(methodName))
                .distinct()
                .sorted(Comparator.comparingInt(Method::getParameterCount))
                .collect(Collectors.toCollection(ArrayList::new));
        final ArrayList<Method> methodsInClass;
        // The warning is logged only when at least two same-named methods are declared directly on
        // beanType. Overloads split between a class and its superclasses are chosen silently.
        if (
                matchingMethods.size() > 1 &&
                (methodsInClass = matchingMethods.stream()
                        .filter(m -> m.getDeclaringClass().equals(beanType))
                        .collect(Collectors.toCollection(ArrayList::new)))
                .size() > 1
        ) {
            log.warn(
                    "Class {} has multiple methods named {}, using the one with most arguments or first if multiple with same number.\nThis is probably not what you want. Consider changing the method names to be unique.",
                    beanType.getName(), methodName
            );
            return matchingMethods.getFirst();
        } else if (!matchingMethods.isEmpty()) {
            return matchingMethods.getFirst();
        } else {
            // Reached when no method of that name exists anywhere in the searched hierarchy.
            throw new IllegalStateException(
                    "No matching method named " + methodName + " or parameters don't match the first step"
            );
        }
    }

    /**
     * The returned list may hold the same method several times, since public members appear in
     * both getMethods and getDeclaredMethods, and inherited public ones reappear at each
     * superclass level. Recursion stops at Object or when there is no superclass, as for
     * interfaces, so Object's public methods arrive only through getMethods.
     */
    public static List<Method> getMethodsRecursively(Class<?> beanType) {
        final ArrayList<Method> methods = new ArrayList<>();
        methods.addAll(
                Arrays.asList(beanType.getMethods())
        );
        methods.addAll(
                Arrays.asList(beanType.getDeclaredMethods())
        );
        if (beanType.getSuperclass() != null && beanType.getSuperclass() != Object.class) {
            methods.addAll(getMethodsRecursively(beanType.getSuperclass()));
        }
        return methods;
    }

    /**
     * Returns the checked parameters that the allowed ones could not supply by name and type.
     * Example: an allowed Integer total satisfies a checked Number total, but an allowed String
     * total leaves it missing. Collectors.toMap throws IllegalStateException if two allowed
     * parameters share a name.
     */
    public static List<Parameter> getMissingParameters(List<Parameter> checkedParameters, List<Parameter> allowedParameters) {
        final Map<String, Parameter> allowedParameterMap =
                allowedParameters.stream()
                        .collect(Collectors.toMap(Parameter::getName, Function.identity()));
        return checkedParameters.stream()
                .filter(parameter -> {
                    // Marker-annotated parameters are never reported, because getMethodArguments
                    // fills them from reserved keys rather than by name.
                    final MergedAnnotations annotations = MergedAnnotations.from(parameter);
                    final MergedAnnotation<CollectionArg> collectionArgAnnotation = annotations.get(CollectionArg.class);
                    if (collectionArgAnnotation.isPresent()) {
                        return false;
                    }
                    final MergedAnnotation<ResultArg> resultArgAnnotation = annotations.get(ResultArg.class);
                    if (resultArgAnnotation.isPresent()) {
                        return false;
                    }
                    final MergedAnnotation<ProcessId> processIdAnnotation = annotations.get(ProcessId.class);
                    if (processIdAnnotation.isPresent()) {
                        return false;
                    }

                    final MergedAnnotation<StepId> stepIdAnnotation = annotations.get(StepId.class);
                    if (stepIdAnnotation.isPresent()) {
                        return false;
                    }

                    //not present at all, so, yes, missing
                    if (!allowedParameterMap.containsKey(parameter.getName())) {
                        return true;
                    }
                    //if the method parameter is not assignable by the parameter name (inheritance included) we keep it
                    return !ClassUtils.isAssignable(allowedParameterMap.get(parameter.getName()).getType(), parameter.getType());
                })
                .collect(Collectors.toCollection(ArrayList::new));
    }

    
    /**
     * Check types to see if proxy is applied, if so grab the targetClass.
     *
     * @param bean The bean.
     * @return The target class of the bean.
     */
    public static Class<?> getTargetClass(Object bean) {
        // Spring AOP proxies report the class of the object they wrap; any other bean reports its
        // runtime class.
        if (AopUtils.isAopProxy(bean)) {
            return AopUtils.getTargetClass(bean);
        }
        return bean.getClass();
    }
}
