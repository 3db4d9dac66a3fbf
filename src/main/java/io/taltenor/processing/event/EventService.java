package io.taltenor.processing.event;

/**
 * Lifecycle callbacks invoked by the processing framework. Every method defaults to doing nothing,
 * so implementations override only the events they care about.
 */
public interface EventService {

    /**
     * Called when a process starts
     * @param event the created record
     */
    default void startProcess(ProcessStartEvent event) {}

    /**
     * Called when a process completes
     * @param event the completed record
     */
    default void finishProcess(ProcessEndEvent event) {}

    /**
     * Called when a process is paused
     * @param event the paused record
     */
    default void pauseProcess(ProcessPausedEvent event) {}

    /**
     * Called when a process is resumed
     * @param event the resumed record
     */
    default void resumeProcess(ProcessResumedEvent event) {}

    /**
     * Called when a process is cancelled
     * @param event the cancelled record
     */
    default void cancelProcess(ProcessCancelledEvent event) {}

    /**
     * Called when a subprocess starts
     * @param event the started subprocess
     */
    default void startSubprocess(SubprocessStartEvent event) {}

    /**
     * Called when a subprocess completes
     * @param event the completed subprocess
     */
    default void finishSubprocess(SubprocessEndEvent event) {}

    /**
     * Called when a step is created initially
     * @param event the created record
     */
    default void startStep(StepStartEvent event) {}

    /**
     * Called when a step completes
     * @param event the completed record
     */
    default void finishStep(StepEndEvent event) {}

    /**
     * Called when exception handling is invoked
     * @param event the ProcessRecord and StepRecord for which exception handling was invoked
     */
    default void exceptionHandled(ProcessExceptionEvent event) {}

    /**
     * Called when a process metadata has been updated
     * @param event the ProcessRecord data with updated metadata
     */
    default void metadataUpdated(MetadataUpdatedEvent event) {}

}
