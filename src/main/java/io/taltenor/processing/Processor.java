package io.taltenor.processing;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/** Executes process steps and their handlers. */
public interface Processor<T> {

    /**
     * @return processor name
     */
    String getName();

    /**
     * @return process description
     */
    String getDescription();

    /**
     * @return the bean backing this processor
     */
    T getBean();

    /**
     * Execute a registered step using its step name.
     * @param stepName a step name
     * @param parameters parameters given to the step
     * @param <V> the value type of what the return process result will contain if successful
     * @return process result with internal next steps
     */
    <V> ProcessResult<V> executeStep(UUID processId, UUID stepId, String stepName, Map<String, Object> parameters);

    /**
     * Execute the given step.
     * @return process result with internal next steps
     */
    <V> ProcessResult<V> executeStep(UUID processId, UUID stepId, ProcessorStep step, Map<String, Object> parameters);

    /**
     * @return list of already found process steps
     */
    List<ProcessorStep> getSteps();

    /**
     * If the name of the process step method is known, attempt to get a process step based on the name.
     * @param stepName process step name to search by.
     * @return if lookup successful, an optional containing the process step, otherwise it will return empty.
     */
    Optional<ProcessorStep> getStep(String stepName);

    /**
     * @return list of already found exceptions handlers.
     */
    List<ProcessorExceptionHandler> getExceptionHandlers();

    /**
     * Attempt to find an exception handler for the given exception.
     * @param exception the exception to search by.
     * @return if lookup successful, an optional containing the process exception handler, otherwise it will return empty.
     */
    Optional<ProcessorExceptionHandler> getExceptionHandler(Throwable exception);


    /**
     * Adds a step to those returned by getSteps and looked up by getStep(String).
     */
    void add(ProcessorStep step);

    /**
     * Adds an exception handler to those that getExceptionHandler(Throwable) can choose from.
     */
    void add(ProcessorExceptionHandler exceptionHandler);

    /**
     * Metadata, cancellation and failure handlers are single values per processor, set through
     * these setters.
     */
    void setMetadataHandler(ProcessorMetadataHandler<T> metadataHandler);

    ProcessorMetadataHandler<T> getMetadataHandler();

    /**
     * Runs the metadata handler with the given parameters and returns its output as JSON.
     */
    JsonNode executeMetadataHandler(Map<String, Object> parameters);

    void setCancellationHandler(ProcessorCancellationHandler<T> cancellationHandler);

    ProcessorCancellationHandler<T> getCancellationHandler();

    /**
     * Returns nothing, so the cancellation handler's outcome is not reported back to the caller.
     */
    void executeCancellationHandler(Map<String, Object> parameters);

    void setFailureHandler(ProcessorFailureHandler<T> failureHandler);

    ProcessorFailureHandler<T> getFailureHandler();

    /**
     * Returns nothing, so the failure handler's outcome is not reported back to the caller.
     */
    void executeFailureHandler(Map<String, Object> parameters);

    /**
     * Checks whether a method of this name can be called with these parameters, before
     * executeHandlerMethod is used with the same name and parameters.
     */
    boolean hasMethod(String methodName, Map<String, Object> parameters);

    <R> ProcessResult<R> executeHandlerMethod(String methodName, Map<String, Object> parameters);

    <R> ProcessResult<R> executeHandlerMethod(String methodName, Map<String, Object> parameters, Throwable exception);

}
