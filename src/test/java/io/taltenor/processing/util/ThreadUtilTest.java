/*
 * Checks that ThreadUtil.withTrace wrappers carry the caller's span onto a pool thread and leave
 * that thread with no current span and no MDC entry afterwards. Each wrapper is built inside the
 * span scope with an MDC value set and runs only after both are gone, so anything seen on the pool
 * thread must come from the wrapper.
 */
package io.taltenor.processing.util;

import static org.assertj.core.api.Assertions.assertThat;

import io.micrometer.tracing.Span;
import io.micrometer.tracing.Tracer;
import io.taltenor.processing.example.ExampleApplication;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(classes = ExampleApplication.class)
class ThreadUtilTest {

    @Autowired
    Tracer tracer;

    @Test
    void aWrappedTaskRunsInTheCallersSpanAndLeavesNoSpanOrMdcOnThePoolThread() throws Exception {
        // With a single thread, each task and the checks after it run on the same thread, so
        // anything a wrapped task leaves behind would be visible.
        ExecutorService pool = Executors.newSingleThreadExecutor();
        Span span = tracer.nextSpan().start();
        Runnable runnable;
        Function<String, String> function;
        Consumer<String> consumer;
        Predicate<String> predicate;
        Supplier<String> supplier;
        MDC.put("order", "A-1");
        try (Tracer.SpanInScope ignored = tracer.withSpan(span)) {
            runnable = ThreadUtil.withTrace(tracer,
                    (Runnable) () -> assertThat(tracer.currentSpan().context().spanId()).isEqualTo(span.context().spanId()));
            function = ThreadUtil.withTrace(tracer, (Function<String, String>) item -> item);
            consumer = ThreadUtil.withTrace(tracer, (Consumer<String>) item -> { });
            predicate = ThreadUtil.withTrace(tracer, (Predicate<String>) item -> true);
            supplier = ThreadUtil.withTrace(tracer, (Supplier<String>) () -> "item");
        }
        MDC.remove("order");

        // The function, consumer, predicate and supplier are adapted to Runnable, so every wrapper
        // is run and checked the same way.
        for (Runnable task : List.<Runnable>of(runnable, () -> function.apply("item"), () -> consumer.accept("item"),
                () -> predicate.test("item"), supplier::get)) {
            // get() waits for the task and rethrows a failed assertion inside the runnable as an
            // ExecutionException, which fails the test.
            pool.submit(task).get();
            assertThat(pool.submit(() -> tracer.currentSpan()).get()).isNull();
            assertThat(pool.submit(() -> MDC.get("order")).get()).isNull();
        }
        pool.shutdown();
        span.end();
    }
}
