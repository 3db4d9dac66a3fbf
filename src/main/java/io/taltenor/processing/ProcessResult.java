/*
 * Builds immutable step outcomes that tell the processing engine what to do after a process step
 * method runs: finish, fail, pause, retry after a delay, cancel, warn, skip, or fan out into a
 * subprocess, a parallel batch or a sequential batch of items. Static factories on ProcessResult
 * either build a plain status result directly or return one of four specialised builders, while
 * Builder only holds a process id and copies it into those builders. Each builder ends in build(),
 * which calls the protected all-args constructor and sets the slots it does not use to null. A
 * subprocess result carries a Subprocess record whose execute() runs the supplier, converts the
 * child result and returns a copy holding the converted value.
 */
package io.taltenor.processing;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.taltenor.processing.tracking.ProcessStepStatus;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Collection;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Supplier;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Value;
import lombok.experimental.NonFinal;
import lombok.extern.slf4j.Slf4j;

import org.springframework.core.ResolvableType;
import org.springframework.util.Assert;
import org.springframework.util.ReflectionUtils;

/**
 * Process results contain information on what to do after the processor step successfully or unsuccessfully executes.
 *
 * @param <V> Value that the process step method can return
 */
@Slf4j
@Value
@AllArgsConstructor(access = AccessLevel.PROTECTED)
public class ProcessResult<V> {

    /**
     * Field declaration order is the parameter order of the protected Lombok all-args constructor,
     * and every positional new ProcessResult<>(...) call in this file depends on it: processId,
     * value, subprocess, parallel, sequential, state, message, delay, ignoreFailures, data.
     * Reordering the fields silently reshuffles those arguments.
     */
    UUID processId;
    @NonFinal
    V value;
    @NonFinal
    Subprocess<V> subprocess;
    @NonFinal
    Parallel<V> parallel;
    @NonFinal
    Sequential<V> sequential;
    /**
     * The is* checks and canContinue() test this status. It is null when a StandardBuilder is
     * built without any result being chosen.
     */
    ProcessStepStatus state;
    String message;
    /**
     * Only the retry factories and StandardBuilder.delay set this. Subprocess.execute() resets it
     * to null in the copy it returns.
     */
    Duration delay;
    /**
     * Top-level copy of the flag. The parallel and sequential builders write the same value here
     * and into their record, while StandardBuilder and SubprocessBuilder always store false.
     */
    boolean ignoreFailures;
    JsonNode data;

    /**
     * Builder with the process id already set.
     *
     * @param processId The process id if available/exists
     * @param <V>       Value that can eventually be returned by the process result
     * @return A fluent API builder
     */
    public static <V> Builder<V> processId(UUID processId) {
        // Fixes the id once. Each Builder method then starts a fresh specialised builder and
        // copies this id into it, so one Builder can seed several results.
        return new Builder<>(processId);
    }

    public static <V> StandardBuilder<V> value(V value) {
        return new StandardBuilder<V>().value(value);
    }

    /**
     * Builder to construct a process result that contains an executable subprocess.
     *
     * @param process An executable subprocess
     * @param <V>     Value that can eventually be returned by the process result
     * @return Fluent API builder
     */
    public static <V> SubprocessBuilder<V> subprocess(Supplier<ProcessResult<? extends Object>> process) {
        return new SubprocessBuilder<>(process);
    }

    public static <V> ParallelBuilder<V> parallel(Collection<V> collection) {
        return new ParallelBuilder<>(collection);
    }

    public static <V> SequentialBuilder<V> sequential(Collection<V> collection) {
        return new SequentialBuilder<>(collection);
    }

    public static <V> StandardBuilder<V> data(JsonNode data) {
        return new StandardBuilder<V>().data(data);
    }

    public static <V> ProcessResult<V> success() {
        // Goes through a StandardBuilder, so the result has no process id, value, message or data.
        return ProcessResult.<V>result(ProcessStepStatus.FINISHED).build();
    }

    public static <V> ProcessResult<V> fail() {
        return ProcessResult.<V>result(ProcessStepStatus.ERROR).build();
    }

    public static <V> ProcessResult<V> pause() {
        return ProcessResult.<V>result(ProcessStepStatus.PAUSED).build();
    }

    public static <V> ProcessResult<V> retry(Duration delay) {
        // The delay is stored as given; a null delay is not rejected here.
        return ProcessResult.<V>result(ProcessStepStatus.RETRY).delay(delay).build();
    }

    public static <V> ProcessResult<V> cancel() {
        return ProcessResult.<V>result(ProcessStepStatus.CANCELED).build();
    }

    public static <V> ProcessResult<V> cancel(String message) {
        // Sets the message before applying the CANCELED status. The no-arg cancel() leaves the
        // message null.
        return new StandardBuilder<V>().cancel(message);
    }

    public static <V> ProcessResult<V> warning(String message) {
        return new StandardBuilder<V>().warning(message);
    }

    public static <V> ProcessResult<V> warning() {
        return new StandardBuilder<V>().warning();
    }

    public static <V> ProcessResult<V> skipped() {
        return new StandardBuilder<V>().skipped();
    }

    public static <V> StandardBuilder<V> result(ProcessStepStatus result) {
        return new StandardBuilder<V>().result(result);
    }

    /**
     * Generates a new process result object from an existing and updated processId
     * Mainly used when the process result contains a subprocess and needs to be scheduled.
     *
     * @param processId    the new assigned processId
     * @param other        an existing process result that was generated
     * @param <T>          Value that can eventually be returned by the process result
     * @return new process result
     */
    public static <T> ProcessResult<T> from(UUID processId, ProcessResult<T> other) {
        // Copies every field of other except processId, including the subprocess, parallel and
        // sequential descriptors, so a result built before its id was known keeps its
        // instructions. It reads other's fields directly, so other must not be null.
        return new ProcessResult<>(
                processId,
                other.value,
                other.subprocess,
                other.parallel,
                other.sequential,
                other.state,
                other.message,
                other.delay,
                other.isIgnoreFailures(),
                other.getData()
        );
    }

    public boolean isSuccessful() {
        // True when state is in the set that ProcessStepStatus.successful() returns, so more than
        // one status can count, unlike the single-status checks below.
        return ProcessStepStatus.successful().contains(state);
    }

    public boolean isFailed() {
        return ProcessStepStatus.failed().contains(state);
    }

    public boolean isPaused() {
        return getState() == ProcessStepStatus.PAUSED;
    }

    public boolean isCanceled() {
        return getState() == ProcessStepStatus.CANCELED;
    }

    public boolean isRetry() {
        return getState() == ProcessStepStatus.RETRY;
    }

    public boolean canContinue() {
        // True for any status in successful() and also for PAUSED, so callers using this gate
        // treat a paused step like a successful one.
        return isSuccessful() || isPaused();
    }

    /**
     * Describes a subprocess to be executed.
     *
     * @param process                 supplier of the subprocess to execute
     * @param failureHandlerMethodName method name on the parent processor to execute when the subprocess has failed
     * @param exceptionHandlerMethodName method name on the parent processor to execute when the subprocess has an exception
     * @param converter               converts the subprocess result into a result of this value type
     * @param <T>                     value type of the converted result
     */
    public record Subprocess<T>(Supplier<ProcessResult<? extends Object>> process,
                                String failureHandlerMethodName,
                                String exceptionHandlerMethodName,
                                Function<ProcessResult<? extends Object>, ProcessResult<T>> converter) {
        /**
         * Runs the child process at once, then applies the converter to its result. The returned
         * copy takes its process id, descriptors, state, message, ignoreFailures and data from the
         * raw child result, but takes its value from the converter's output. Any state or message
         * the converter sets is discarded, delay is reset to null, and a null converter output
         * gives a null value.
         */
        public ProcessResult<T> execute() {
            // Unchecked cast. Generics are erased, so nothing is checked at this point, and a
            // mismatched value type can only show up later as a ClassCastException, for example
            // inside the converter.
            ProcessResult<T> result = (ProcessResult<T>) process.get();
            T value;
            try {
                value = Optional.ofNullable(converter.apply(result))
                        .map(ProcessResult::getValue)
                        .orElse(null);
            } catch (ProcessException | NoProcessDataException | IllegalStateException e) {
                throw e;
            } catch (ClassCastException e) {
                String message = "Converter failed, expected incorrect result type";
                log.error(message, e);
                throw new IllegalStateException(message, e);
            } catch (Exception e) {
                String message = "Converter threw an exception";
                log.error(message, e);
                throw new IllegalStateException(message, e);
            }
            return new ProcessResult<>(
                    result.getProcessId(),
                    value,
                    result.getSubprocess(),
                    result.getParallel(),
                    result.getSequential(),
                    result.getState(),
                    result.getMessage(),
                    null,
                    result.isIgnoreFailures(),
                    result.getData()
            );
        }

        /**
         * Get-prefixed accessors that sit alongside the record's own component accessors such as
         * process() and converter(), and return the same components.
         */
        public Supplier<ProcessResult<? extends Object>> getProcess() {
            return process;
        }

        public String getFailureHandlerMethodName() {
            return failureHandlerMethodName;
        }

        public String getExceptionHandlerMethodName() {
            return exceptionHandlerMethodName;
        }

        public Function<ProcessResult<? extends Object>, ProcessResult<T>> getConverter() {
            return converter;
        }
    }

    /**
     * Item collection for parallel fan-out, with its own copy of the ignoreFailures flag.
     */
    public record Parallel<T>(Collection<T> collection, boolean ignoreFailures) {}

    public record Sequential<T>(Collection<T> collection, boolean ignoreFailures) {}

    /**
     * Overridable builder with process id already set.
     *
     * @param <V> Value that can eventually be returned by the process result
     * @see ProcessResult#processId(java.util.UUID)
     */
    @NoArgsConstructor(access = AccessLevel.PRIVATE)
    @AllArgsConstructor(access = AccessLevel.PRIVATE)
    public static class Builder<V> {

        /**
         * Protected field. A null id is allowed and is copied as it is into each builder created
         * below.
         */
        protected UUID processId;

        /**
         * Set up a new subprocess with existing process id
         *
         * @param process an existing subprocess to execute
         * @return a process result with a subprocess attached
         */
        public SubprocessBuilder<V> subprocess(Supplier<ProcessResult<? extends Object>> process) {
            // Unlike the static factory, this variant sets the id on the new SubprocessBuilder,
            // and the default converter's fallback result reads that id.
            return new SubprocessBuilder<V>(process).processId(processId);
        }

        public ParallelBuilder<V> parallel(Collection<V> collection) {
            return new ParallelBuilder<V>(collection).processId(processId);
        }

        public StandardBuilder<V> value(V value) {
            return new StandardBuilder<>(value).processId(processId);
        }

        public StandardBuilder<V> result(boolean successful) {
            // true maps to FINISHED and false maps to ERROR, through
            // StandardBuilder.result(boolean).
            return new StandardBuilder<V>().result(successful).processId(processId);
        }

        public StandardBuilder<V> result(ProcessStepStatus status) {
            return new StandardBuilder<V>().result(status).processId(processId);
        }

        public StandardBuilder<V> data(JsonNode data) {
            return new StandardBuilder<V>().data(data).processId(processId);
        }

        public ProcessResult<V> success() {
            return result(ProcessStepStatus.FINISHED).build();
        }

        public ProcessResult<V> fail() {
            return result(ProcessStepStatus.ERROR).build();
        }

        public ProcessResult<V> cancel() {
            return result(ProcessStepStatus.CANCELED).build();
        }

        public ProcessResult<V> pause() {
            return result(ProcessStepStatus.PAUSED).build();
        }

        public ProcessResult<V> retry(Duration delay) {
            return result(ProcessStepStatus.RETRY).delay(delay).build();
        }

    }


    /**
     * Builder for standard process results
     *
     * @param <V> Value that can eventually be returned by the process result
     * @see ProcessResult#value(java.lang.Object)
     */
    @NoArgsConstructor(access = AccessLevel.PRIVATE)
    public static class StandardBuilder<V> {

        /**
         * Every field starts null, and build() passes them as they stand, so an unset status
         * leaves the result's state null.
         */
        private UUID processId;
        private V value;
        private String message;
        private ProcessStepStatus status;
        private Duration delay;
        private JsonNode data;

        /**
         * Public one-argument constructor used by Builder.value. The no-arg constructor is private
         * and is reached through the static factories.
         */
        public StandardBuilder(V value) {
            this.value = value;
        }

        public StandardBuilder<V> processId(UUID processId) {
            this.processId = processId;
            return this;
        }

        public StandardBuilder<V> result(boolean successful) {
            // Only two outcomes can be expressed this way: FINISHED or ERROR.
            this.status = successful ? ProcessStepStatus.FINISHED : ProcessStepStatus.ERROR;
            return this;
        }

        public StandardBuilder<V> result(ProcessStepStatus status) {
            this.status = status;
            return this;
        }

        public StandardBuilder<V> delay(Duration delay) {
            this.delay = delay;
            return this;
        }

        public StandardBuilder<V> value(V value) {
            this.value = value;
            return this;
        }

        public StandardBuilder<V> data(JsonNode data) {
            this.data = data;
            return this;
        }

        public ProcessResult<V> success() {
            return result(ProcessStepStatus.FINISHED).build();
        }

        public ProcessResult<V> fail() {
            return result(ProcessStepStatus.ERROR).build();
        }

        public ProcessResult<V> cancel(String message) {
            // Changes the builder before building, so a builder reused after cancel(message) keeps
            // that message for later results. warning(message) behaves the same way.
            this.message = message;
            return cancel();
        }

        public ProcessResult<V> cancel() {
            return result(ProcessStepStatus.CANCELED).build();
        }

        public ProcessResult<V> warning(String message) {
            this.message = message;
            return warning();
        }

        public ProcessResult<V> warning() {
            return result(ProcessStepStatus.WARNING).build();
        }

        public ProcessResult<V> skipped() {
            return result(ProcessStepStatus.SKIPPED).build();
        }

        public ProcessResult<V> build() {
            // Standard results never carry subprocess, parallel or sequential instructions, and
            // ignoreFailures is always false.
            return new ProcessResult<>(processId, value, null, null, null, status, message, delay, false, data);
        }


        public ProcessResult<V> pause() {
            return result(ProcessStepStatus.PAUSED).build();
        }

        public ProcessResult<V> retry(Duration delay) {
            return result(ProcessStepStatus.RETRY).delay(delay).build();
        }

    }

    /**
     * Builder for subprocesses
     *
     * @param <V> the return value type after the execution of the subprocess
     */
    @NoArgsConstructor(access = AccessLevel.PRIVATE)
    public static class SubprocessBuilder<V> {

        private UUID processId;
        private static final ResolvableType SUBPROCESS_RETURN_TYPE;

        @Getter
        Supplier<ProcessResult<? extends Object>> process;
        @Getter
        private String failureHandlerMethodName;
        @Getter
        private String exceptionHandlerMethodName;
        @Getter
        private Function<ProcessResult<?>, ProcessResult<V>> converter;

        static {
            // Looks up the static ProcessResult.subprocess(Supplier) factory by name and parameter
            // type, once when the class is initialised. The first generic of its return type is
            // what isAssignable compares against, so renaming or re-typing that factory breaks
            // class initialisation.
            Method method = ReflectionUtils.findMethod(ProcessResult.class, "subprocess", Supplier.class);
            SUBPROCESS_RETURN_TYPE = ResolvableType.forMethodReturnType(method);
        }

        public SubprocessBuilder<V> processId(UUID processId) {
            this.processId = processId;
            return this;
        }

        /**
         * Creates a builder for the given subprocess using the default converter
         *
         * @param process a subprocess
         */
        protected SubprocessBuilder(Supplier<ProcessResult<? extends Object>> process) {
            // Passes a null converter, which makes the constructor install the default converter.
            // The true value is used only for that default converter's fallback result.
            this(process, null, null, null, true);
        }

        protected SubprocessBuilder(Supplier<ProcessResult<? extends Object>> process, String failureHandlerMethodName,
                                    String exceptionHandlerMethodName, Function<ProcessResult<? extends Object>,
                ProcessResult<V>> converter, boolean ignoreFailures) {
            this.process = process;
            this.failureHandlerMethodName = failureHandlerMethodName;
            this.exceptionHandlerMethodName = exceptionHandlerMethodName;
            this.converter = converter;
            // Replaces a null converter with a default one. If isAssignable accepts the child
            // result, the default builds a result holding the child's value cast to V, with
            // FINISHED when the child is successful and ERROR otherwise, and drops the child's
            // message, data and delay. If not, it logs a warning and returns a result with a null
            // value, the child's state and a fixed message.
            if (converter == null) {
                this.converter = r -> {
                    if (isAssignable(r)) {

                        return ProcessResult.<V>value((V) r.getValue())
                                .result(r.isSuccessful())
                                .build();
                    } else {
                        log.warn("The types of starting task and final task are incompatible, returning null `value`");

                        // processId is read from this builder's field when the lambda runs, so an
                        // id set later through processId() still appears here. ignoreFailures is
                        // the constructor argument captured when the lambda is created.
                        return new ProcessResult<>(
                                processId,
                                null,
                                null,
                                null,
                                null,
                                r.getState(),
                                "Incompatible task definitions",
                                null,
                                ignoreFailures,
                                null
                        );
                    }
                };
            }
        }

        public SubprocessBuilder<V> converter(Function<ProcessResult<? extends Object>, ProcessResult<V>> converter) {
            // Overrides the default converter installed by the constructor. A null passed here is
            // not replaced by the default.
            this.converter = converter;
            return this;
        }

        public SubprocessBuilder<V> onFailure(String failureHandlerMethodName) {
            // Stores only the method name; nothing here checks that such a method exists.
            this.failureHandlerMethodName = failureHandlerMethodName;
            return this;
        }

        public SubprocessBuilder<V> onException(String exceptionHandlerMethodName) {
            this.exceptionHandlerMethodName = exceptionHandlerMethodName;
            return this;
        }

        protected void validate() {
            // Spring's Assert.isTrue throws IllegalArgumentException with this message, so build()
            // fails fast when the supplier is missing.
            Assert.isTrue(
                    this.process != null,
                    "Subprocess needs a process supplier to execute");
        }

        private static boolean isAssignable(Object value) {
            // Compares the runtime class of the argument with the resolved first generic; the
            // default converter passes the child ProcessResult itself. A null argument makes
            // getClass() throw a NullPointerException.
            return SUBPROCESS_RETURN_TYPE.getGeneric(0).isAssignableFrom(value.getClass());
        }

        public ProcessResult<V> build() {

            // Validation happens only here, so the builder can hold a null supplier until build()
            // is called.
            validate();

            // The parent result itself reports FINISHED with no value. The child's value and state
            // come only from Subprocess.execute().
            return new ProcessResult<V>(
                    processId,
                    null,
                    new Subprocess<V>(process, failureHandlerMethodName, exceptionHandlerMethodName, converter),
                    null,
                    null,
                    ProcessStepStatus.FINISHED,
                    null,
                    null,
                    false,
                    null
            );

        }

    }

    @NoArgsConstructor(access = AccessLevel.PRIVATE)
    public static class ParallelBuilder<V> {

        private UUID processId;
        private Collection<V> collection;
        private boolean ignoreFailures;
        private JsonNode data;

        public ParallelBuilder(Collection<V> collection) {
            // Sets ignoreFailures to true by default; both the static parallel() factory and
            // Builder.parallel() use this constructor.
            this(collection, true);
        }

        public ParallelBuilder(Collection<V> collection, boolean ignoreFailures) {
            this.collection = collection;
            this.ignoreFailures = ignoreFailures;
        }

        public ParallelBuilder<V> processId(UUID processId) {
            this.processId = processId;
            return this;
        }

        public ParallelBuilder<V> ignoreFailures(boolean ignoreFailures) {
            this.ignoreFailures = ignoreFailures;
            return this;
        }

        public ParallelBuilder<V> data(JsonNode data) {
            this.data = data;
            return this;
        }

        /**
         * Serialises any object into a JsonNode tree, using a new ObjectMapper on each call. An
         * argument whose static type is JsonNode binds to the overload above at compile time
         * instead.
         */
        public ParallelBuilder<V> data(Object data) {
            log.trace("Converting data to JsonNode");
            ObjectMapper mapper = new ObjectMapper();
            this.data = mapper.valueToTree(data);
            return this;
        }

        protected void validate() {
            Assert.isTrue(
                    this.collection != null,
                    "Parallel needs a collection of items");
        }

        public ProcessResult<V> build() {

            validate();

            // ignoreFailures is written both into the Parallel record and into the top-level
            // field. The state is FINISHED and the value is null.
            return new ProcessResult<V>(
                    processId,
                    null,
                    null,
                    new Parallel<V>(collection, ignoreFailures),
                    null,
                    ProcessStepStatus.FINISHED,
                    null,
                    null,
                    ignoreFailures,
                    data
            );

        }

    }

    @NoArgsConstructor(access = AccessLevel.PRIVATE)
    public static class SequentialBuilder<V> {

        private UUID processId;
        private Collection<V> collection;
        private boolean ignoreFailures;
        private JsonNode data;

        public SequentialBuilder(Collection<V> collection) {
            // Same default as ParallelBuilder: ignoreFailures is true unless changed.
            this(collection, true);
        }

        public SequentialBuilder(Collection<V> collection, boolean ignoreFailures) {
            this.collection = collection;
            this.ignoreFailures = ignoreFailures;
        }

        public SequentialBuilder<V> processId(UUID processId) {
            this.processId = processId;
            return this;
        }

        public SequentialBuilder<V> ignoreFailures(boolean ignoreFailures) {
            this.ignoreFailures = ignoreFailures;
            return this;
        }

        public SequentialBuilder<V> data(JsonNode data) {
            this.data = data;
            return this;
        }

        protected void validate() {
            Assert.isTrue(
                    this.collection != null,
                    "Sequential needs a collection of items");
        }

        public ProcessResult<V> build() {

            validate();

            // Mirrors ParallelBuilder.build() but fills the sequential slot instead of the
            // parallel one.
            return new ProcessResult<V>(
                    processId,
                    null,
                    null,
                    null,
                    new Sequential<V>(collection, ignoreFailures),
                    ProcessStepStatus.FINISHED,
                    null,
                    null,
                    ignoreFailures,
                    data
            );

        }

    }

}
