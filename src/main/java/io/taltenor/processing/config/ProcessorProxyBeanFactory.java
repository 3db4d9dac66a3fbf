/*
 * Turns a plain class into a validated, proxied process bean. createProcessProxyBean has the
 * autowiring bean factory build an instance, wraps it in a ProcessorAdapter and scans every method
 * for step and handler annotations. It then checks the step graph and the arguments each step
 * needs, registers the processor and returns a class-based proxy whose calls pass through
 * ProcessingMethodInterceptor. setBeanFactory must run before any proxy is built, because
 * createProcessor uses the stored factory. A failed check throws before the registry or proxy is
 * touched, so a misconfigured process is never registered.
 */
package io.taltenor.processing.config;

import io.micrometer.tracing.Tracer;
import io.taltenor.processing.Processor;
import io.taltenor.processing.ProcessorAdapter;
import io.taltenor.processing.ProcessorCancellationHandler;
import io.taltenor.processing.ProcessorExceptionHandler;
import io.taltenor.processing.ProcessorExceptionHandlerAdapter;
import io.taltenor.processing.ProcessorFailureHandler;
import io.taltenor.processing.ProcessorMetadataHandler;
import io.taltenor.processing.ProcessorRegistry;
import io.taltenor.processing.ProcessorStep;
import io.taltenor.processing.ProcessorStepAdapter;
import io.taltenor.processing.event.EventService;
import io.taltenor.processing.executor.ProcessExecutor;
import io.taltenor.processing.stereotypes.CancellationHandler;
import io.taltenor.processing.stereotypes.CollectionArg;
import io.taltenor.processing.stereotypes.ExceptionHandler;
import io.taltenor.processing.stereotypes.FailureHandler;
import io.taltenor.processing.stereotypes.Metadata;
import io.taltenor.processing.stereotypes.Next;
import io.taltenor.processing.stereotypes.ProcessId;
import io.taltenor.processing.stereotypes.ResultArg;
import io.taltenor.processing.stereotypes.Step;
import io.taltenor.processing.stereotypes.StepId;
import io.taltenor.processing.util.ReflectionUtil;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionValidationException;
import org.springframework.core.annotation.MergedAnnotation;
import org.springframework.core.annotation.MergedAnnotations;
import org.springframework.util.Assert;
import org.springframework.util.ClassUtils;
import org.springframework.util.ReflectionUtils;

@Slf4j
public class ProcessorProxyBeanFactory implements BeanFactoryAware {

    private final Tracer tracer;
    /**
     * Receives each processor only after createProcessor has scanned and validated it.
     */
    private final ProcessorRegistry processorRegistry;
    /**
     * The interceptor is given the executor held here when a proxy is built, so changing it later
     * affects only proxies created afterwards.
     */
    @Getter
    @Setter
    private ProcessExecutor processExecutor;
    @Setter
    @Getter
    private long retryDelay;
    private final EventService eventService;
    /**
     * Stays null until Spring calls setBeanFactory; createProcessor depends on it.
     */
    private AutowireCapableBeanFactory beanFactory;

    public ProcessorProxyBeanFactory(
            Tracer tracer,
            EventService eventService,
            ProcessorRegistry processorRegistry,
            ProcessExecutor processExecutor
    ) {
        this.tracer = tracer;
        this.eventService = eventService;
        this.processorRegistry = processorRegistry;
        this.processExecutor = processExecutor;
    }

    @Override
    public void setBeanFactory(BeanFactory beanFactory) {
        // createBean is only on AutowireCapableBeanFactory, so any other factory is rejected here
        // with an IllegalArgumentException.
        Assert.isTrue(beanFactory instanceof AutowireCapableBeanFactory, "Unable to proceed without a AutowireCapableBeanFactory");
        this.beanFactory = (AutowireCapableBeanFactory) beanFactory;
    }

    /**
     * Returns an object typed as the caller's class that also implements Processor, and adds the
     * processor to the registry as a side effect.
     */
    public <T> T createProcessProxyBean(
            final Class<T> clazz,
            final String name,
            final String description
    ) {
        Processor<T> processor = createProcessor(clazz, name, description);
        processorRegistry.add(processor);
        ProxyFactory pf = new ProxyFactory();
        pf.addAdvice(new ProcessingMethodInterceptor(processExecutor, processor));
        // Exposes every interface the adapter implements on the proxy; Processor is then added
        // explicitly.
        pf.setInterfaces(ClassUtils.getAllInterfaces(processor));
        pf.addInterface(Processor.class);
        // Subclass proxying on the bean's resolved class is what lets the unchecked cast to T
        // below succeed.
        pf.setTargetClass(ReflectionUtil.getTargetClass(processor.getBean()));
        pf.setProxyTargetClass(true);
        return (T) pf.getProxy();
    }

    private <T> Processor<T> createProcessor(
            final Class<T> clazz,
            final String name,
            final String description
    ) {
        // Builds a new instance of clazz with its dependencies injected, rather than looking up an
        // existing bean.
        final T bean = beanFactory.createBean(clazz);

        ProcessorAdapter<T> processorAdapter = new ProcessorAdapter<>(tracer, eventService, bean, name, description);
        // Steps and handlers must be attached before sanityCheck runs, since every check reads
        // them back from the adapter.
        scanMethods(processorAdapter);

        sanityCheck(processorAdapter);

        return processorAdapter;
    }

    protected <T> void scanMethods(final Processor<T> processor) {
        // Visits the methods of the bean's class and its superclasses; one method may carry
        // several of these annotations and each is handled on its own.
        ReflectionUtils.doWithMethods(processor.getBean().getClass(), method -> {
            MergedAnnotations annotations = MergedAnnotations.from(method);
            addSteps(processor, method, annotations.get(Next.class), annotations.get(Step.class));
            addExceptionHandlers(processor, method, annotations.get(ExceptionHandler.class));
            // Metadata, cancellation and failure handlers are set, not added, so if several
            // methods carry the same annotation the last one visited replaces the earlier ones.
            addContextHandler(processor, method, annotations.get(Metadata.class));
            addCancellationHandler(processor, method, annotations.get(CancellationHandler.class));
            addFailureHandler(processor, method, annotations.get(FailureHandler.class));
        });
    }

    protected <T> void addSteps(
            Processor<T> processor,
            Method method,
            MergedAnnotation<Next> nextAnnotation,
            MergedAnnotation<Step> stepAnnotation
    ) {
        // Either @Next or @Step is enough to make the method a step; the adapter receives both
        // annotations, including one that is absent.
        if (nextAnnotation.isPresent() || stepAnnotation.isPresent()) {
            processor.add(new ProcessorStepAdapter<>(nextAnnotation, stepAnnotation, processor, method));

            // Only a warning-level hint at debug: the step is still registered even when its name
            // is blank.
            if (stepAnnotation.isPresent() && StringUtils.isBlank(stepAnnotation.getString("name"))) {
                log.debug("Process [{}] method {} name of Step is blank, it's safe to remove the annotation", processor.getName(), method.getName());
            }
        }
    }

    protected <T> void addExceptionHandlers(
            Processor<T> processor,
            Method method,
            MergedAnnotation<ExceptionHandler> exceptionHandlerAnnotation
    ) {
        if (exceptionHandlerAnnotation.isPresent()) {
            // The annotation's classes are cast to Throwable types without checking; the mutable
            // list allows the default below to be added.
            List<Class<? extends Throwable>> exceptions = Arrays.stream(exceptionHandlerAnnotation.getClassArray("value"))
                    .map(t -> (Class<? extends Throwable>) t)
                    .collect(Collectors.toCollection(ArrayList::new));

            // An empty value means catch everything, e.g. a bare @ExceptionHandler becomes a
            // handler for [Throwable.class].
            if (exceptions.isEmpty()) {
                exceptions.add(Throwable.class);
            }

            processor.add(new ProcessorExceptionHandlerAdapter(
                    exceptions,
                    processor.getBean(),
                    processor.getName(),
                    method));
        }
    }

    protected <T> void addContextHandler(
            Processor<T> processor,
            Method method,
            MergedAnnotation<Metadata> metadataAnnotation
    ) {
        if (metadataAnnotation.isPresent()) {
            processor.setMetadataHandler(new ProcessorMetadataHandler<>(processor, method));
        }
    }

    protected <T> void addCancellationHandler(
            Processor<T> processor,
            Method method,
            MergedAnnotation<CancellationHandler> cancellationHandlerAnnotation
    ) {
        if (cancellationHandlerAnnotation.isPresent()) {
            processor.setCancellationHandler(new ProcessorCancellationHandler<>(processor, method));
        }
    }

    protected <T> void addFailureHandler(
            Processor<T> processor,
            Method method,
            MergedAnnotation<FailureHandler> failureHandlerAnnotation
    ) {
        if (failureHandlerAnnotation.isPresent()) {
            processor.setFailureHandler(new ProcessorFailureHandler<>(processor, method));
        }
    }

    /**
     * Validates the whole process and throws on the first problem: duplicate next targets, unknown
     * next targets, or arguments that the start step cannot supply.
     */
    protected <T> void sanityCheck(Processor<T> processor) {
        // Counts how many steps point at each next target; with a→c and b→c, c counts 2 and is
        // reported. Steps with a null next are ignored.
        final Set<String> duplicateKeys = processor.getSteps().stream()
                .filter(s -> s.getNext() != null)
                .collect(Collectors.groupingBy(ProcessorStep::getNext, Collectors.counting()))
                .entrySet().stream()
                .filter(e -> e.getValue() > 1)
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());

        if (!duplicateKeys.isEmpty()) {
            throw new IllegalStateException("Process [%s] circular steps or multiple steps pointing to the same 'next' step found: %s"
                    .formatted(processor.getName(), String.join(",", duplicateKeys)));
        }

        // Computed once after the duplicate check, because getStartParameters builds a map keyed
        // by next and would fail on duplicates; the result is shared by every check below.
        final List<Parameter> startParameters = getStartParameters(processor);

        for (ProcessorStep processorStep : processor.getSteps()) {
            sanityCheck(processor, processorStep, startParameters);
        }

        // Exception handlers are checked against the same start parameters as steps.
        for (ProcessorExceptionHandler exceptionHandler : processor.getExceptionHandlers()) {
            sanityCheck(processor, exceptionHandler, startParameters);
        }
    }

    /**
     * Checks one step: its next must name an existing step method, and each parameter it declares
     * must be available from the start step.
     */
    protected <T> void sanityCheck(Processor<T> processor, final ProcessorStep step, final List<Parameter> startParameters) {
        log.debug("Process [{}] verifying step '{}'", processor.getName(), StringUtils.isNotBlank(step.getStepName()) ? step.getStepName() : step.getMethodName());

        final String key = step.getNext();

        // Keyed by method name, not step name, so next values refer to Java method names; two
        // steps from overloaded methods with the same name make toMap throw IllegalStateException.
        final Map<String, ProcessorStep> steps = processor.getSteps().stream()
                .collect(Collectors.toMap(ProcessorStep::getMethodName, Function.identity()));

        // A blank or null next marks a final step and skips the existence check.
        if (StringUtils.isNotBlank(key) && !steps.containsKey(key)) {
            throw new BeanDefinitionValidationException(String.format("Process [%s] step '%s' (%s) has a next step of '%s' which doesn't exist",
                    processor.getName(),
                    step.getStepName(),
                    step.getMethodName(),
                    key));
        }

        // Lists the parameters of this step that ReflectionUtil.getMissingParameters reports as
        // absent from the start step's parameters.
        final List<Parameter> missingParameters = ReflectionUtil.getMissingParameters(step.getParameters(), startParameters);
        if (!missingParameters.isEmpty()) {
            String missingParameterNames = missingParameters.stream().map(Parameter::getName).collect(Collectors.joining(", "));
            throw new BeanCreationException(String.format("Process [%s] step '%s' (%s) - missing parameters: %s",
                    processor.getName(),
                    step.getStepName(),
                    step.getMethodName(),
                    missingParameterNames));
        }

        log.trace("Process [{}] Step '{}' ({}) - all steps exists, all arguments are available", processor.getName(), step.getStepName(), step.getMethodName());
    }

    /**
     * Like the step check, but without a next target, and the handler's exception parameter is not
     * required from the start step.
     */
    protected <T> void sanityCheck(Processor<T> processor, final ProcessorExceptionHandler exceptionHandler, final List<Parameter> startParameters) {
        log.debug("Process [{}] verifying exception handler '{}'", processor.getName(), exceptionHandler.getName());

        final List<Parameter> missingParameters = ReflectionUtil.getMissingParameters(exceptionHandler.getParameters(), startParameters);
        // Throwable parameters are dropped from the missing list because the handler is given the
        // caught exception, not a start argument.
        missingParameters.removeIf(parameter -> Throwable.class.isAssignableFrom(parameter.getType()));
        if (!missingParameters.isEmpty()) {
            String missingParameterNames = missingParameters.stream().map(Parameter::getName).collect(Collectors.joining(", "));
            throw new BeanCreationException(String.format("Process [%s] exception handler '%s' - missing parameters: %s",
                    processor.getName(),
                    exceptionHandler,
                    missingParameterNames));
        }

        log.trace("Process [{}] exception handler '{}' - all arguments are available", processor.getName(), exceptionHandler);
    }

    /**
     * Chooses a start step and returns its parameters, which the sanity checks treat as the
     * arguments available to the whole process.
     */
    public <T> List<Parameter> getStartParameters(Processor<T> processor) {
        log.debug("Process [{}] finding start step", processor.getName());

        // Maps each next target to the step pointing at it, so a step found here as a key has a
        // predecessor and cannot be the start; duplicate targets would make toMap throw.
        final Map<String, ProcessorStep> nextSteps = processor.getSteps().stream()
                .filter(s -> s.getNext() != null)
                .collect(Collectors.toMap(ProcessorStep::getNext, Function.identity()));

        // Pick the bigger set of parameters to start with, from the steps where:
        // 1. there is a next step
        // 2. there are no other steps that point to it
        // 3. there are no parameters of throwable in its params
        // 4. at least one parameter is not annotated with @CollectionArg
        // 5. at least one parameter is not annotated with @ResultArg
        // 6. at least one parameter is not annotated with @ProcessId
        // 7. at least one parameter is not annotated with @StepId
        final Optional<ProcessorStep> startStep =
                processor.getSteps().stream()
                        .filter(step -> StringUtils.isNotBlank(step.getNext()))
                        .filter(step -> !nextSteps.containsKey(step.getMethodName()))
                        .filter(step -> step.getParameters().stream().noneMatch(parameter -> Throwable.class.isAssignableFrom(parameter.getType())))
                        .filter(step -> step.getParameters().stream().anyMatch(parameter -> parameter.getAnnotation(CollectionArg.class) == null))
                        .filter(step -> step.getParameters().stream().anyMatch(parameter -> parameter.getAnnotation(ResultArg.class) == null))
                        .filter(step -> step.getParameters().stream().anyMatch(parameter -> parameter.getAnnotation(ProcessId.class) == null))
                        .filter(step -> step.getParameters().stream().anyMatch(parameter -> parameter.getAnnotation(StepId.class) == null))
                        .max(Comparator.comparingInt(o -> o.getParameters().size()));

        // A step with no parameters fails every anyMatch filter, so it is never chosen; when no
        // step qualifies, the start parameters are an empty list.
        return startStep.map(ProcessorStep::getParameters).orElse(Collections.emptyList());
    }
}
