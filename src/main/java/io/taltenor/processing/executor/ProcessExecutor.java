package io.taltenor.processing.executor;

import io.taltenor.processing.ProcessResult;
import io.taltenor.processing.Processor;

import java.util.Map;
import java.util.UUID;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * Process executor interface that executes any kind of processor steps.
 */
public interface ProcessExecutor {

    /**
     * start a given process
     */
    <T, V> ProcessResult<V> start(Processor<T> processor, String stepName, Map<String, Object> args);

    /**
     * resume a given process
     */
    void resume(Resumable resumable);

    /**
     * cancel a given process
     */
    void cancel(Resumable resumable, boolean forceStop);

    /**
     * execute next step of a process
     */
    <V> ProcessResult<V> executeNext(Resumable resumable);

    /**
     * data class that has all information about the process to start / resume / cancel / execute its next step
     */
    @Builder(toBuilder = true)
    @Getter
    @EqualsAndHashCode
    @ToString
    final class Resumable {
        /**
         * Any field not set on the builder is null. toBuilder allows copying an instance with some
         * fields changed.
         */
        private final UUID processId;
        private final UUID previousStepId;
        private final UUID nextStepId;
        /**
         * Only some callers set this. processNextStep never does.
         */
        private final String message;
    }
}
