/*
 * Runs a processor's steps synchronously, as one call chain on the caller's thread, recording each
 * step and process change in the tracker and sending a matching event to the event handler. start
 * opens a process, or a subprocess when ProcessContextHolder already holds a parent step, and runs
 * its first step. executeStep and executeProcessor run one step and choose a handler by result
 * kind; the handler finishes the step and calls executeNextStep, which either ends the process or
 * calls the Execution continuation, and that continuation calls executeNext for the following
 * step. The chain recurses once per step, and the final ProcessResult travels back out through
 * every frame. Failures go through failProcess, which climbs parent links up to the root process,
 * and only the children of a parallel collection leave the calling thread.
 */
package io.taltenor.processing.executor;

import com.fasterxml.jackson.databind.JsonNode;

import io.taltenor.processing.NoProcessDataException;
import io.taltenor.processing.ProcessResult;
import io.taltenor.processing.Processor;
import io.taltenor.processing.ProcessorRegistry;
import io.taltenor.processing.ProcessorStep;
import io.taltenor.processing.tracking.ParentTuple;
import io.taltenor.processing.tracking.ProcessRecord;
import io.taltenor.processing.tracking.ProcessStepStatus;
import io.taltenor.processing.tracking.ProcessTracker;
import io.taltenor.processing.tracking.StepRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.core.task.AsyncTaskExecutor;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Component;

/**
 * Active when processing.executor.type is blocking or not set at all, so this is the executor used
 * when the property is missing; DefaultRabbitDistributedProcessExecutor loads only when the
 * property is rabbit.
 */
@Deprecated
@ConditionalOnProperty(value = "processing.executor.type", havingValue = "blocking", matchIfMissing = true)
@Component
@Slf4j
public class BlockingProcessExecutor implements ProcessExecutor {
    
    /**
     * Message templates for NoProcessDataException and the warning log: the first takes a process
     * id, the second a step id and then a process id.
     */
    private static final String NO_PROCESS_ERROR = "No record of process %s";
    private static final String NO_STEP_ERROR = "No record of step %s in process %s";
    /**
     * Continuation passed into executeStep. It is called after a step succeeds and a following
     * step exists, with that step's value and the id of the following step, and whatever it
     * returns becomes the result of the rest of the chain. Collections pass one that returns
     * success at once, so each child stops after its own step.
     */
    public interface Execution<T> {
        ProcessResult<T> execute(T previousReturnValue, UUID currentStepId);
    }
    
    /**
     * Used only to run the children of a parallel collection; every other step runs on the thread
     * that called start.
     */
    private final AsyncTaskExecutor asyncTaskExecutor;
    
    private final ProcessorRegistry processorRegistry;

    /**
     * Holds the process and step records. The methods here read the next step, its args and stored
     * values from the tracker instead of keeping them in fields, so the step chain lives in the
     * tracker.
     */
    @Getter
    private final ProcessTracker tracker;
    @Getter
    private final ExecutionEventHandler executionEventHandler;
    
    @Autowired
    public BlockingProcessExecutor(
            ProcessorRegistry processorRegistry, 
            ProcessTracker tracker,
            AsyncTaskExecutor applicationTaskExecutor, // by this name Boot's executor wins over its task scheduler
            ExecutionEventHandler executionEventHandler
    ) {
        this.processorRegistry = processorRegistry;
        this.tracker = tracker;
        this.asyncTaskExecutor = applicationTaskExecutor;
        this.executionEventHandler = executionEventHandler;
        log.info("Processing will be using blocking method calls");
    }

    /**
     * Returns the result of the whole run, not just the first step: the continuation combines the
     * first step's value with the state and data produced by the rest of the chain. Throws
     * NoProcessDataException when the tracker has no record of the new process or finds no first
     * step.
     */
    @Override
    public <T, V> ProcessResult<V> start(
            Processor<T> processor,
            String stepName,
            Map<String, Object> args) {
        // Extract metadata
        JsonNode metadata = processor.executeMetadataHandler(args);
    
        // Start the process, either parent or subprocess
        UUID processId = ProcessContextHolder.peek()
                .map( parent -> {
                    // A parent tuple on the context stack means start was called from inside a
                    // running step, because executeProcessor pushes one, so the new process is
                    // registered under that parent process and step; failProcess later follows
                    // this link to reach the root.
                    UUID uuid = tracker.startSubprocess(
                            parent.getParentId(),
                            parent.getStepId(),
                            processor,
                            stepName,
                            args,
                            metadata);
                    executionEventHandler.startSubprocess(uuid, parent.getParentId(), args, metadata);
                    log.debug("Process [{}] {} - started subprocess {}", parent.getParentId(), processor.getName(), uuid);
                    return uuid;
                }).orElseGet(() -> {
                    // No enclosing step, so this is a top-level process with no parent tuple.
                    UUID uuid = tracker.startProcess(
                            processor,
                            stepName,
                            args,
                            metadata);
                    executionEventHandler.startProcess(uuid, args, metadata);
                    log.debug("Process [{}] {}", uuid, processor.getName());
                    return uuid;
                });

        // Find the very first step
        ProcessRecord processRecord = tracker.getProcessRecord(processId)
                .orElseThrow(() -> new NoProcessDataException(String.format(NO_PROCESS_ERROR, processId)));
        // Only the first recorded step id is looked up here; the steps after it are found one at a
        // time by executeNextStep through getNewStepAfter. An empty id list throws at once, and a
        // listed id with no step record leads to the "has no steps" error below.
        Optional<StepRecord> startStep = processRecord.getStepIds().stream()
                .findFirst()
                .map(tracker::getStepRecord)
                .orElseThrow(() -> new NoProcessDataException(
                        String.format("Unable to find start step in process %s", processId)));
    
        // The tuple pushed next makes any process started by this first step a subprocess of it.
        return (ProcessResult<V>) startStep.map(stepRecord -> {
            // Run the first step with this process as the parent context
            ProcessContextHolder.push(new ParentTuple(processId, stepRecord.getId()));
            // A null previous result means the first step gets no __result_arg__ entry.
            try {
                return executeStep(
                        processId,
                        stepRecord.getId(),
                        null,
                        (response, newStepId) -> {
                            // Continue with the steps that follow
                            ProcessResult<Object> processResult = executeNext(Resumable.builder()
                                    .processId(processId)
                                    .previousStepId(stepRecord.getId())
                                    .nextStepId(newStepId)
                                    .build());
                            // The value is the first step's own return value, while state and data
                            // come from the end of the chain, so a run of steps A then B reports
                            // A's value together with B's outcome.
                            return ProcessResult.processId(processId)
                                    .value(response)
                                    .result(processResult.getState())
                                    .data(processResult.getData())
                                    .build();
                        });
            } finally {
                // Balances the push above even when the step throws.
                ProcessContextHolder.pop();
            }
        }).orElseThrow(() -> new NoProcessDataException(String.format(
            "Process %s has no steps", processId)));
    }

    @Override
    public void resume(Resumable resumable) {
        // A blocking run keeps no paused state between steps, so there is nothing to resume and
        // the call is refused.
        throw new IllegalArgumentException("BlockingProcessExecutor does not support resume");
    }

    @Override
    public void cancel(Resumable resumable, final boolean forceStop) {
        // Refused for the same reason as resume: steps run inside one call stack and cannot be
        // stopped from outside.
        throw new IllegalArgumentException("BlockingProcessExecutor does not support cancel");
    }

    /**
     * Runs nextStepId with the stored value of previousStepId as its __result_arg__, then recurses
     * into the step after it. Each step adds frames through executeStep, executeProcessor, a
     * handler and executeNextStep, so a process of n steps nests about n executeNext calls.
     */
    @Override
    public <V> ProcessResult<V> executeNext(Resumable resumable) {
        UUID processId = resumable.getProcessId();
        UUID previousStepId = resumable.getPreviousStepId();
        UUID nextStepId = resumable.getNextStepId();
        // A null previousStepId or a missing record gives null, so the next step gets no
        // __result_arg__.
        Object previousValue = Optional.ofNullable(previousStepId)
                .flatMap(tracker::getStepRecord)
                .map(StepRecord::getValue)
                .orElse(null);
        return executeStep(
                processId,
                nextStepId,
                previousValue,
                (value, stepId) -> {
                    ProcessResult<V> processResult = executeNext(Resumable.builder()
                            .processId(processId)
                            .previousStepId(nextStepId)
                            .nextStepId(stepId)
                            .build());
                    // Null comes from executeStep's branch for a step method the processor does
                    // not have; the chain then ends as a success that carries this step's value.
                    if (processResult == null) {
                        log.debug("Process [{}] - response is null, this process is finished", processId);
                        return ProcessResult.<V>processId(processId)
                                .value(value)
                                .success();
                    }
                    return processResult;
                });
    }

    /**
     * Returns a fail result when the process record is gone, throws NoProcessDataException when
     * the step record is gone, and returns null when the processor has no method with the step's
     * name, after closing the process with status ERROR.
     */
    @Nullable
    private <V> ProcessResult<V> executeStep(UUID processId, UUID stepId, Object previousResult, Execution<V> nextExecution) {
        Optional<ProcessRecord> processRecordOptional = tracker.getProcessRecord(processId);
        
        if(processRecordOptional.isEmpty()) {
            log.warn(String.format(NO_PROCESS_ERROR, processId));
            return ProcessResult.<V>processId(processId).fail();
        }
        
        ProcessRecord processRecord = processRecordOptional.get();
        // The processor is resolved from the name stored on the process record, so a subprocess's
        // steps run against the processor it was started with, not the caller's.
        Processor<?> processor = this.processorRegistry.get(processRecord.getProcessorName());
        
        Optional<StepRecord> stepRecord = tracker.getStepRecord(stepId);
        
        return stepRecord.map(step -> {
            Optional<ProcessorStep> processorStep = processor.getStep(step.getMethodName());
            Map<String, Object> args = processRecord.getArgs();
            // The previous step's value is placed in the map returned by the process record under
            // __result_arg__, where the step reads it; a null previous result adds nothing.
            Optional.ofNullable(previousResult).ifPresent(r -> args.put("__result_arg__", r));
            // execute
            return processorStep.map(s -> executeProcessor(processId, stepId, processor, s, args, nextExecution))
                .orElseGet(() -> {
                    // A missing method ends the whole process: the tracker and the event handler
                    // record it as finished with ERROR, and the caller receives null instead of a
                    // result.
                    tracker.finishProcess(processId);
                    executionEventHandler.finishProcess(
                            processId,
                            false,
                            ProcessStepStatus.ERROR,
                            null,
                            processor.executeMetadataHandler(args));
                    log.debug("Process [{}] '{}' - empty next step, this process is finished", processId, processor.getName());
                    return null;
                });
        }).orElseThrow(() -> new NoProcessDataException(String.format(NO_STEP_ERROR, stepId, processId)));
    }
    

    /**
     * Runs one step between a start call and a finish call on both the tracker and the event
     * handler. The step's args are the process args with the step record's own args laid over
     * them, and the tuple pushed here makes this step the parent of any process it starts.
     */
    private <V> ProcessResult<V> executeProcessor(UUID processId, UUID stepId, Processor<?> processor, ProcessorStep step, Map<String, Object> args, Execution<V> nextExecution) {
        Map<String, Object> actualArgs = getStepArguments(stepId, args);
        JsonNode metadata = processor.executeMetadataHandler(args);
        // start step
        tracker.startStep(processId, stepId, actualArgs, metadata);
        executionEventHandler.startStep(processId, stepId, actualArgs, metadata);
        
        ProcessContextHolder.push(new ParentTuple(processId, stepId));
        // execute
        log.debug("Process [{}] '{}' - executing step '{}'", processId, processor.getName(), step.getStepName());
        try {
            // A null return from the processor counts as a failure with no data or value.
            return Optional.ofNullable(processor.<V>executeStep(processId, stepId, step, actualArgs))
            .<ProcessResult<V>>map(result -> {
                // On success the result kinds are tried in a fixed order: subprocess, then
                // parallel, then sequential, then a plain value. A result that carries several
                // kinds is handled only as the first one present.
                if(result.isSuccessful()) { // success
                    log.debug("Process [{}] '{}' step [{}] '{}' - returned true, processing next step", processId, processor.getName(), stepId, step.getStepName());
                    return Optional.ofNullable(result.getSubprocess())
                            .map(subprocess -> handleSubprocessResult(processId, stepId, processor, actualArgs, nextExecution, subprocess))
                            .orElseGet(() -> Optional.ofNullable(result.getParallel())
                                    .map(parallel -> handleParallelResult(processId, stepId, processor, actualArgs, nextExecution, result))
                                    .orElseGet(() -> Optional.ofNullable(result.getSequential())
                                            .map(sequential -> handleSequentialResult(processId, stepId, processor, actualArgs, nextExecution, result))
                                            .orElseGet(() -> handleRegularResult(processId, stepId, processor, actualArgs, nextExecution, result))));
                } else if (result.isCanceled()) {
                    // Call cancellation handler
                    Optional.ofNullable(processor.getCancellationHandler()).ifPresent(processorCancellationHandler -> {
                        // Runs only when the processor has a cancellation handler; the step then
                        // fails like any error, recording the result's data and value.
                        processor.executeCancellationHandler(actualArgs);
                    });
                    return failProcess(processId, stepId, processor, actualArgs, result.getData(), result.getValue());
                } else { // error
                    return failProcess(processId, stepId, processor, actualArgs, result.getData(), result.getValue());
                }
            }).orElseGet(() -> failProcess(processId, stepId, processor, actualArgs, null, null));
        } finally {
            // Popped in finally so that a step which throws does not stay on the stack as the
            // parent for later starts on this thread.
            ProcessContextHolder.pop();
        }
    }

    /**
     * Marks the step as failed, then climbs the parent tuples: a subprocess is failed and the call
     * repeats on its parent's step, until a process with no parent is failed. For root P0 with
     * child P1 (started from step S0) and grandchild P2 (started from S1), failing P2 fails P2,
     * then S1 and P1, then S0 and P0, and returns a fail result for P0 with the original data.
     */
    private <V> ProcessResult<V> failProcess(
            UUID processId,
            UUID stepId,
            Processor<?> processor,
            Map<String, Object> actualArgs,
            JsonNode data,
            Object payload
    ) {
        JsonNode metadata = processor.executeMetadataHandler(actualArgs);
        // finish step
        tracker.failStep(stepId, actualArgs, null, ProcessStepStatus.ERROR, data, payload);
        executionEventHandler.finishStep(processId, stepId, actualArgs, false, metadata);
        // finish process
        return tracker.getParentTuple(processId)
                .<ProcessResult<V>>map(parent -> {
                    tracker.failSubprocess(processId, payload);
                    executionEventHandler.finishSubprocess(
                            processId,
                            parent.getParentId(),
                            actualArgs,
                            false,
                            ProcessStepStatus.ERROR,
                            payload,
                            metadata);
                    // The parent step is failed with the child's processor and args, so its
                    // metadata also comes from the child's metadata handler.
                    return failProcess(parent.getParentId(), parent.getStepId(), processor, actualArgs, data, payload);
                }).orElseGet(() -> {
                    tracker.failProcess(processId, payload);
                    executionEventHandler.finishProcess(
                            processId,
                            false,
                            ProcessStepStatus.ERROR,
                            payload,
                            metadata);
                    // The returned id is the root process, not the process that failed first.
                    return ProcessResult.<V>processId(processId).data(data).fail();
                });
    }

    /**
     * The step is finished with the subprocess outcome only when executeSubprocess returns a
     * result, which happens only when the subprocess succeeds, and the chain then continues with
     * the subprocess value. Otherwise the caller gets a fail result with no data.
     */
    private <V> ProcessResult<V> handleSubprocessResult(
        UUID processId,
        UUID stepId,
        Processor<?> processor,
        Map<String, Object> actualArgs,
        Execution<V> nextExecution,
        ProcessResult.Subprocess<V> subprocess
    ) {
        return executeSubprocess(processId, stepId, processor, actualArgs, subprocess).map(processResult -> {
            JsonNode metadata = processor.executeMetadataHandler(actualArgs);
            tracker.finishStep(
                    stepId,
                    actualArgs,
                    processResult.getMessage(),
                    processResult.getState(),
                    processResult.getData(),
                    processResult.getValue());
            executionEventHandler.finishStep(processId, stepId, actualArgs, true, metadata);
            return processResult;
        }).filter(ProcessResult::isSuccessful).map(subprocessResult -> executeNextStep(
                processId, stepId, processor, actualArgs, nextExecution, subprocessResult.getValue()))
            .orElseGet(() -> ProcessResult.<V>processId(processId).fail());
    }

    /**
     * The spawning step is finished first, and then its collection runs. On success the next step
     * is looked up after the collection's container step, not after the spawning step, so the
     * container is passed over. The value passed on is the spawning step's, not the children's.
     */
    private <V> ProcessResult<V> handleParallelResult(
            UUID processId,
            UUID stepId,
            Processor<?> processor,
            Map<String, Object> args,
            Execution<V> nextExecution,
            ProcessResult<V> result
    ) {
        return Optional.ofNullable(result.getParallel())
                .map(parallel -> {
                    JsonNode metadata = processor.executeMetadataHandler(args);
                    tracker.finishStep(
                            stepId,
                            args,
                            result.getMessage(),
                            result.getState(),
                            result.getData(),
                            result.getValue());
                    executionEventHandler.finishStep(processId, stepId, args, true, metadata);
                    return executeParallelCollection(processId, stepId, processor, result).map(parallelStepId ->
                        executeNextStep(
                                processId,
                                parallelStepId,
                                processor,
                                args,
                                nextExecution,
                                result.getValue())).orElse(ProcessResult.<V>processId(processId).data(result.getData()).fail());
                }).orElseThrow(() -> new NoProcessDataException("Non parallel result in call to handleParallelResult"));
    }
    
    /**
     * Same flow as handleParallelResult, except that the children run one after another on this
     * thread.
     */
    private <V> ProcessResult<V> handleSequentialResult(UUID processId, UUID stepId, Processor<?> processor, Map<String, Object> args, Execution<V> nextExecution, ProcessResult<V> result) {
        return Optional.ofNullable(result.getSequential())
                .map(sequential -> {
                    JsonNode metadata = processor.executeMetadataHandler(args);
                    tracker.finishStep(stepId, args, result.getMessage(), result.getState(), result.getData(), result.getValue());
                    executionEventHandler.finishStep(processId, stepId, args, true, metadata);
                    return executeSequentialCollection(processId, stepId, processor, result).map(sequentialStepId ->
                            executeNextStep(processId, sequentialStepId, processor, args, nextExecution, result.getValue()))
                            .orElse(ProcessResult.<V>processId(processId).data(result.getData()).fail());
                }).orElseThrow(() -> new NoProcessDataException("Non sequential result in call to handleSequentialResult"));
    }

    /**
     * Plain result: the step is finished with everything the processor returned, and the chain
     * moves on with its value.
     */
    private <V> ProcessResult<V> handleRegularResult(UUID processId, UUID stepId, Processor<?> processor, Map<String, Object> actualArgs, Execution<V> nextExecution, ProcessResult<V> result) {
        JsonNode metadata = processor.executeMetadataHandler(actualArgs);
        // update and finish current step record
        tracker.finishStep(
                stepId,
                actualArgs,
                result.getMessage(),
                result.getState(),
                result.getData(),
                result.getValue());
        executionEventHandler.finishStep(processId, stepId, actualArgs, true, metadata);
        return executeNextStep(
                processId,
                stepId,
                processor,
                actualArgs,
                nextExecution,
                result.getValue()
        );
    }

    /**
     * When no step follows stepId, the process ends. Its status comes from the tracker, or
     * FINISHED when the tracker has none, and the success flag sent to the event handler is
     * whether that status is in ProcessStepStatus.successful(). Otherwise the continuation decides
     * what happens to the next step, so the same method serves both the main chain and collection
     * children.
     */
    private <V> ProcessResult<V> executeNextStep(UUID processId, UUID stepId, Processor<?> processor, Map<String, Object> args, Execution<V> nextExecution, V value) {
        Optional<StepRecord> nextStep = tracker.getNewStepAfter(stepId);
        if(nextStep.isEmpty()) {
            log.debug("Process [{}] step {} - has no next step, process is finished", processId, stepId);

            // Finish process
            ProcessStepStatus processStatus = tracker.getProcessStatus(processId).orElse(ProcessStepStatus.FINISHED);
            tracker.finishProcess(processId);
            executionEventHandler.finishProcess(
                    processId,
                    ProcessStepStatus.successful().contains(processStatus),
                    processStatus,
                    value,
                    processor.executeMetadataHandler(args));
            return ProcessResult.<V>processId(processId)
                    .value(value)
                    .result(processStatus)
                    .build();
        }
        return nextExecution.execute(value, nextStep.get().getId());
    }

    /**
     * Calls subprocess.execute() on this thread; because executeProcessor has pushed this step as
     * the parent, a start call inside it becomes a subprocess of this step. A thrown exception
     * fails this step and its ancestors. With a matching exception handler, the handler's data and
     * value are used and the method returns empty; without one, no data is recorded and the
     * original exception is rethrown unchanged, even when it is checked.
     */
    private <V> Optional<ProcessResult<V>> executeSubprocess(UUID processId, UUID stepId, Processor<?> processor, Map<String, Object> args, ProcessResult.Subprocess<V> subprocess) {
        ProcessRecord processRecord = getTracker().getProcessRecord(processId)
                .orElseThrow(() -> new NoProcessDataException(String.format(NO_PROCESS_ERROR, processId)));
        ProcessResult<V> result;
        try {
            result = subprocess.execute();
        } catch (Exception e) {
            processor.getExceptionHandler(e).ifPresentOrElse(
                    handler -> {
                        ProcessResult<?> r = handler.execute(processId, e, processRecord.getArgs());
                        failProcess(processId, stepId, processor, args, r.getData(), r.getValue());
                    },
                    () -> {
                        failProcess(processId, stepId, processor, args, null, null);
                        throw sneakyThrow(e);
                    });
            return Optional.empty();
        }
    
        // A successful result closes the subprocess record and is rewrapped under the parent
        // process id with the subprocess value and data; an unsuccessful one marks the subprocess
        // failed and yields empty.
        return Optional.of(result)
                .filter(ProcessResult::isSuccessful)
                .map(processResult -> {
                    tracker.finishSubprocess(processResult.getProcessId());
                    executionEventHandler.finishSubprocess(
                            processResult.getProcessId(),
                            processId,
                            processRecord.getArgs(),
                            true,
                            processResult.getState(),
                            result,
                            processor.executeMetadataHandler(args));
                    return Optional.<ProcessResult<V>>of(ProcessResult.<V>processId(processId)
                            .value(processResult.getValue())
                            .data(result.getData())
                            .success());
                }).orElseGet(() -> {
                    tracker.failSubprocess(result.getProcessId());
                    return Optional.empty();
                });
    }

    /**
     * The step recorded right after the spawning step becomes the container, and the tracker
     * creates one child step under it for each collection element, passing the ignoreFailures
     * flag. Returns the container id when every child result is successful, otherwise empty. If no
     * step follows, orElseThrow throws NoSuchElementException.
     */
    private <V> Optional<UUID> executeParallelCollection(UUID processId, UUID parentStepId, Processor<?> processor, ProcessResult<V> result) {
        ProcessRecord processRecord = tracker.getProcessRecord(processId)
                .orElseThrow(() -> new NoProcessDataException(String.format(NO_PROCESS_ERROR, processId)));
    
        // create new parallel step
        StepRecord parallelStep = tracker.getNewStepAfter(parentStepId).orElseThrow();
        List<UUID> parallelStepIds = tracker.createParallelSteps(
                processId,
                parallelStep.getId(),
                processor,
                result.getParallel().collection(),
                result.isIgnoreFailures());
    
        // start step
        Map<String, Object> actualArgs = getStepArguments(parallelStep.getId(), processRecord.getArgs());
        // The container's args are the process args plus the container record's own. The event
        // handler receives them with the same overlay applied a second time, which produces the
        // same contents.
        JsonNode metadata = processor.executeMetadataHandler(actualArgs);
        tracker.startStep(processId, parallelStep.getId(), actualArgs, metadata);
        executionEventHandler.startStep(
                processId,
                parallelStep.getId(),
                getStepArguments(parallelStep.getId(), actualArgs),
                metadata);

        // execute all parallel steps
        List<ProcessResult<V>> parallelResults = parallelStepIds.stream()
                .map(uuid -> asyncTaskExecutor.submit(() ->
                        this.<V>executeStep(processId, uuid, null, (value, newStepId) -> ProcessResult.<V>processId(processId).success())))
                .toList()
                .stream()
                .map(future -> {
                    // Every task was already submitted by the toList call before the first get
                    // here, so the children run concurrently and this loop only waits for them; a
                    // single lazy stream would submit one task and wait for it before submitting
                    // the next.
                    try {
                        return future.get();
                    } catch (InterruptedException e) {
                        // An interrupt counts as a failed child, and the interrupt flag is set
                        // again so code further up the stack still sees it.
                        Thread.currentThread().interrupt();
                        return ProcessResult.<V>processId(processId).fail();
                    } catch (ExecutionException e) {
                        // An exception thrown inside a child task becomes a failed child instead
                        // of propagating.
                        return ProcessResult.<V>processId(processId).fail();
                    }
                })
                .collect(Collectors.toCollection(ArrayList::new));

        // The container is finished with the spawning step's message, state, data and value, not
        // with a summary of the children, and with null args.
        tracker.finishStep(
                parallelStep.getId(),
                null,
                result.getMessage(),
                result.getState(),
                result.getData(),
                result.getValue());

        // A single unsuccessful child makes the container report failure, and handleParallelResult
        // then returns a fail result instead of continuing.
        if(parallelResults.stream().allMatch(ProcessResult::isSuccessful)) {
            executionEventHandler.finishStep(processId, parallelStep.getId(), actualArgs, true, metadata);
            return Optional.of(parallelStep.getId());
        } else {
            executionEventHandler.finishStep(processId, parallelStep.getId(), actualArgs, false, metadata);
            return Optional.empty();
        }
    }

    /**
     * Sequential counterpart of executeParallelCollection: children run in list order on this
     * thread. The stream has no short-circuit, so every child runs even after one fails, and the
     * container then reports failure if any child failed.
     */
    private <V> Optional<UUID> executeSequentialCollection(UUID processId, UUID parentStepId, Processor<?> processor, ProcessResult<V> result) {
        ProcessRecord processRecord = tracker.getProcessRecord(processId)
                .orElseThrow(() -> new NoProcessDataException(String.format(NO_PROCESS_ERROR, processId)));

        // create new sequential step
        StepRecord sequentialStep = tracker.getNewStepAfter(parentStepId).orElseThrow();
        List<UUID> sequentialStepIds = tracker.createSequentialSteps(
                processId,
                sequentialStep.getId(),
                processor,
                result.getSequential().collection(),
                result.isIgnoreFailures()
        );

        // start step
        Map<String, Object> actualArgs = getStepArguments(sequentialStep.getId(), processRecord.getArgs());
        JsonNode metadata = processor.executeMetadataHandler(actualArgs);
        tracker.startStep(processId, sequentialStep.getId(), actualArgs, metadata);
        executionEventHandler.startStep(
                processId,
                sequentialStep.getId(),
                getStepArguments(sequentialStep.getId(), actualArgs),
                metadata);

        // execute all sequential steps one after the other
        List<ProcessResult<Object>> sequentialResults = sequentialStepIds.stream()
                .map(uuid -> executeStep(
                        processId,
                        uuid,
                        null,
                        (value, newStepId) -> ProcessResult.<Object>processId(processId).success())
                ).collect(Collectors.toCollection(ArrayList::new));

        // Finish the step record
        tracker.finishStep(
                sequentialStep.getId(),
                null,
                result.getMessage(),
                result.getState(),
                result.getData(),
                result.getValue());

        // Any unsuccessful child makes handleSequentialResult return a fail result instead of
        // continuing.
        if(sequentialResults.stream().allMatch(ProcessResult::isSuccessful)) {
            executionEventHandler.finishStep(processId, sequentialStep.getId(), actualArgs, true, metadata);
            return Optional.of(sequentialStep.getId());
        } else {
            executionEventHandler.finishStep(processId, sequentialStep.getId(), actualArgs, false, metadata);
            return Optional.empty();
        }
    }
    
    /**
     * Builds a new map on each call, so callers can add to it without changing either input.
     * Process args go in first and step record args second, so the step wins on a shared key:
     * process {a=1, b=2} with step {b=3} gives {a=1, b=3}. Null process args start from an empty
     * map.
     */
    private Map<String, Object> getStepArguments(UUID stepId, Map<String, Object> args) {
        Map<String, Object> actualArgs = args != null ? new HashMap<>(args) : new HashMap<>();
        tracker.getStepRecord(stepId)
                .filter(stepRecord -> stepRecord.getArgs() != null)
                .ifPresent(stepRecord -> {
                    actualArgs.putAll(stepRecord.getArgs());
                });
        return actualArgs;
    }

    // Rethrows a checked exception unchanged from a context that does not declare it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so no throws clause is needed there,
        // and the erased cast never fails at run time. The RuntimeException return type lets
        // callers write throw sneakyThrow(e), so the compiler sees that branch end.
        throw (T) thrown;
    }
}
