package io.taltenor.processing.evaluation;

import com.fasterxml.jackson.databind.JsonNode;

import io.taltenor.processing.Processor;
import io.taltenor.processing.tracking.ProcessRecord;
import io.taltenor.processing.tracking.StepRecord;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.aop.framework.AopProxyUtils;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.expression.Expression;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

/**
 * Turns SpEL description expressions into text. Parse and evaluation failures fall back to a
 * default string instead of throwing. An unknown processor name still throws
 * IllegalStateException.
 */
@Slf4j
@Component
public class ExpressionEvaluator {
    private final ListableBeanFactory beanFactory;
    private final SpelExpressionParser parser;

    public ExpressionEvaluator(BeanFactory beanFactory) {
        // The listable variant is required because getProcessor looks up every Processor bean by
        // type and picks one by bean name.
        Assert.isTrue(beanFactory instanceof ListableBeanFactory, "Unable to proceed without a ListableBeanFactory");
        this.beanFactory = (ListableBeanFactory) beanFactory;
        this.parser = new SpelExpressionParser();
    }

    /**
     * Evaluate the process record's <code>descriptionExpression</code>
     * @param process The process whose description should be evaluated
     * @param args Additional variables to be set in the context
     * @param metadata The metadata available for evaluation
     * @return a human-readable description based on the evaluation of an expression, or the process name if one couldn't
     * be evaluated
     */
    public String evaluate(ProcessRecord process, Map<String, Object> args, JsonNode metadata) {
        // The default text here is the processor name.
        return evaluate(process.getDescriptionExpression(), process, args, metadata);
    }

    /**
     * Evaluate the requested expression
     * @param expression The expression to be processed if it is a valid expression.  If a <code>fallback</code> is
     *                   provided that value is used.
     * @param process The process in which the expression should be evaluated
     * @param args Additional variables to be set in the context
     * @param metadata The metadata available for evaluation
     * @return a human-readable description based on the evaluation of an expression, or the process name if one couldn't
     * be evaluated
     */
    public String evaluate(String expression, ProcessRecord process, Map<String, Object> args, JsonNode metadata) {
        Processor<?> processor = getProcessor(process);
        var context = getContext(processor, process, args, metadata);
        return evaluate(expression, process.getProcessorName(), context);
    }

    /**
     * Evaluate the step's <code>descriptionExpression</code>
     * @param process The process to be used for looking up the {@link Processor} and provide a default description.
     * @param step The step whose description should be evaluated
     * @param args Additional variables to be set in the context
     * @param metadata The metadata available for evaluation
     * @return a human-readable description based on the evaluation of an expression, or the step's method name if one
     * couldn't be evaluated
     */
    public String evaluate(ProcessRecord process, StepRecord step, Map<String, Object> args, JsonNode metadata) {
        return evaluate(step.getDescriptionExpression(), process, step, args, metadata);
    }

    /**
     * Evaluate the requested expression
     * @param expression The expression to be processed if it is a valid expression.  If a <code>fallback</code> is
     *                   provided that value is used.
     * @param process The process to be used for looking up the {@link Processor} and provide a default description.
     * @param step The step that provides context for the expression evaluation
     * @param args Additional variables to be set in the context
     * @param metadata The metadata available for evaluation
     * @return a human-readable description based on the evaluation of an expression, or the step's method name if one
     * couldn't be evaluated
     */
    public String evaluate(String expression, ProcessRecord process, StepRecord step, Map<String, Object> args, JsonNode metadata) {
        Processor<?> processor = getProcessor(process);
        String fallback = step.getMethodName();
        // The step's args are copied into a fresh map, so merging never alters the step's own map.
        // On duplicate keys the caller's args overwrite the step's.
        var allArgs = Optional.ofNullable(step.getArgs()).map(HashMap::new).orElse(new HashMap<String, Object>());
        Optional.ofNullable(args).ifPresent(allArgs::putAll);
        StandardEvaluationContext context = getContext(processor, process, allArgs, metadata);
        // Set after getContext, so an argument named "step" is always replaced by the step record.
        context.setVariable("step", step);
        return evaluate(expression, fallback, context);
    }

    /**
     * Resolution order: unparseable input gives defaultFallback. Non-blank text without "{{" is
     * returned as is. A null result or a failed evaluation gives the inline fallback, or
     * defaultFallback if there is none. For example, "{{#processDescription}}:Untitled" yields
     * "Untitled" when no description was set.
     */
    private String evaluate(String expression, String defaultFallback, StandardEvaluationContext context) {
        ParsedExpression parsedExpression;
        try {
            parsedExpression = ParsedExpression.create(expression);
        } catch (IllegalArgumentException e) {
            log.warn("Expression {} could not be parsed: {}", expression, e.getMessage());
            return defaultFallback;
        }
        if (!parsedExpression.hasExpression()) {
            if (StringUtils.isNotBlank(expression)) {
                return expression;
            }
            // For non-expressions ParsedExpression.fallback is always null, so blank input ends up
            // as defaultFallback.
            return Optional.ofNullable(parsedExpression.fallback()).orElse(defaultFallback);
        }
        try {
            Expression expr = this.parser.parseExpression(parsedExpression.expression());
            return Optional.ofNullable(expr.getValue(context, String.class))
                    .or(() -> Optional.ofNullable(parsedExpression.fallback()))
                    .orElse(defaultFallback);

        } catch (Exception e) {
            log.warn("Expression {} could not be evaluated: {}", expression, e.getMessage());
            // An input ending in "}}:" has an empty-string fallback, so a failure returns ""
            // rather than defaultFallback.
            if (parsedExpression.hasFallback()) {
                return parsedExpression.fallback();
            }
        }
        return defaultFallback;
    }

    public StandardEvaluationContext getContext(Processor<?> processor, ProcessRecord processRecord, Map<String, Object> args, JsonNode metadata) {
        // The bean factory is the root object, so unqualified property and method references
        // resolve against it.
        var context = new StandardEvaluationContext(this.beanFactory);

        // args may be null. The fixed names set below are assigned afterwards, so they override
        // any argument using the same name.
        Optional.ofNullable(args).ifPresent(map ->
                map.forEach((key, value) -> {
                    // internal argument keys are exposed under readable variable names
                    String name = switch (key) {
                        case "__process_id__" -> "processId";
                        case "__step_id__" -> "stepId";
                        case "__result_arg__" -> "resultArg";
                        case "__throwable__" -> "throwable";
                        case "__collection_arg__" -> "collectionArg";
                        case "__ignore_failures__" -> "ignoreFailures";
                        default -> key;
                    };

                    context.setVariable(name, value);
        }));

        context.setVariable("process", processRecord);
        context.setVariable("processor", processor);
        context.setVariable("metadata", metadata);
        context.setVariable("processName", processRecord.getProcessorName());
        // Unwraps AOP proxies so expressions see the declared processor class, not a generated
        // proxy class.
        context.setVariable("processClass", AopProxyUtils.ultimateTargetClass(processor));
        // Only set when present; SpEL reads an unset variable as null.
        Optional.ofNullable(processRecord.getDescription()).ifPresent(description -> context.setVariable("processDescription", description));

        return context;
    }

    private Processor<?> getProcessor(ProcessRecord process) {
        // Optional.of never yields empty here; emptiness comes only from a processor name that
        // matches no Processor bean name.
        return Optional.of(this.beanFactory.getBeansOfType(Processor.class))
                .map(processors -> processors.get(process.getProcessorName()))
                .orElseThrow(() -> new IllegalStateException("Process %s has an unknown processor type".formatted(process.getProcessorName())));
    }
}
