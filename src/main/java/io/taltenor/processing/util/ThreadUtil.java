/*
 * Wraps tasks so they run under the span and MDC map that were current when the wrapper was
 * created, typically on another thread. Each overload captures both at wrap time and installs them
 * for the duration of one call. It then restores whatever MDC map the executing thread had before,
 * while try-with-resources closes the span scope. All five overloads follow this pattern and
 * differ only in the functional type they wrap.
 */
package io.taltenor.processing.util;

import io.micrometer.tracing.Span;
import io.micrometer.tracing.Tracer;

import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import lombok.experimental.UtilityClass;

import org.slf4j.MDC;

/**
 * For thread-scoped operations.
 */
@UtilityClass
public final class ThreadUtil {
    /**
     * Wraps the given task so that it runs with the caller's current span and MDC context,
     * captured at the time of wrapping.
     */
    public static Runnable withTrace(Tracer tracer, Runnable runnable) {
        // Captured once on the wrapping thread; every later run of the returned task reuses these
        // same values.
        final Span span = tracer.currentSpan();
        // May be null when the thread has no MDC context; the lambda substitutes an empty map.
        final Map<String, String> mdc = MDC.getCopyOfContextMap();
        return () -> {
            // The executing thread's own context is saved so that a pooled thread gets it back and
            // does not carry the captured entries into its next task.
            final Map<String, String> previous = MDC.getCopyOfContextMap();
            MDC.setContextMap(Optional.ofNullable(mdc).orElse(Map.of()));
            // The scope closes before the finally block restores MDC, including when the task
            // throws.
            try (Tracer.SpanInScope ignored = tracer.withSpan(span)) {
                runnable.run();
            } finally {
                MDC.setContextMap(Optional.ofNullable(previous).orElse(Map.of()));
            }
        };
    }

    /**
     * Same capture-and-restore sequence as the Runnable overload, returning the function's result.
     */
    public static <T, U> Function<T, U> withTrace(Tracer tracer, Function<T, U> function) {
        final Span span = tracer.currentSpan();
        final Map<String, String> mdc = MDC.getCopyOfContextMap();
        return t -> {
            final Map<String, String> previous = MDC.getCopyOfContextMap();
            MDC.setContextMap(Optional.ofNullable(mdc).orElse(Map.of()));
            try (Tracer.SpanInScope ignored = tracer.withSpan(span)) {
                return function.apply(t);
            } finally {
                MDC.setContextMap(Optional.ofNullable(previous).orElse(Map.of()));
            }
        };
    }

    public static <T> Consumer<T> withTrace(Tracer tracer, Consumer<T> consumer) {
        final Span span = tracer.currentSpan();
        final Map<String, String> mdc = MDC.getCopyOfContextMap();
        return t -> {
            final Map<String, String> previous = MDC.getCopyOfContextMap();
            MDC.setContextMap(Optional.ofNullable(mdc).orElse(Map.of()));
            try (Tracer.SpanInScope ignored = tracer.withSpan(span)) {
                consumer.accept(t);
            } finally {
                MDC.setContextMap(Optional.ofNullable(previous).orElse(Map.of()));
            }
        };
    }

    /**
     * Same capture-and-restore sequence, returning the predicate's result.
     */
    public static <T> Predicate<T> withTrace(Tracer tracer, Predicate<T> predicate) {
        final Span span = tracer.currentSpan();
        final Map<String, String> mdc = MDC.getCopyOfContextMap();
        return t -> {
            final Map<String, String> previous = MDC.getCopyOfContextMap();
            MDC.setContextMap(Optional.ofNullable(mdc).orElse(Map.of()));
            try (Tracer.SpanInScope ignored = tracer.withSpan(span)) {
                return predicate.test(t);
            } finally {
                MDC.setContextMap(Optional.ofNullable(previous).orElse(Map.of()));
            }
        };
    }

    public static <U> Supplier<U> withTrace(Tracer tracer, Supplier<U> supplier) {
        final Span span = tracer.currentSpan();
        final Map<String, String> mdc = MDC.getCopyOfContextMap();
        return () -> {
            final Map<String, String> previous = MDC.getCopyOfContextMap();
            MDC.setContextMap(Optional.ofNullable(mdc).orElse(Map.of()));
            try (Tracer.SpanInScope ignored = tracer.withSpan(span)) {
                return supplier.get();
            } finally {
                MDC.setContextMap(Optional.ofNullable(previous).orElse(Map.of()));
            }
        };
    }
}
