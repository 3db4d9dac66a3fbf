/*
 * Runs multi-step processes whose state lives in a DistributedProcessTracker, executing one step
 * per call and handing each following step to sendStepMessage, which subclasses implement to
 * deliver the step later. The ProcessResult a step returns picks the path: a subprocess runs
 * nested under the current step, a parallel or sequential result spawns child steps under a new
 * collection step, a retry re-sends the same step, and other continuing results finish the step
 * and move on. ProcessContextHolder carries the current (process, step) pair so that starting a
 * process inside a step registers it as that step's subprocess. Failures climb through parent
 * tuples to parent steps, their handler methods and finally the top-level process, and tracker
 * updates in these paths are made while holding tracker.lock on the process id, released in a
 * finally block.
 */
package io.taltenor.processing.executor;

import com.fasterxml.jackson.databind.JsonNode;

import io.micrometer.core.instrument.MeterRegistry;
import io.taltenor.processing.NoProcessDataException;
import io.taltenor.processing.ProcessException;
import io.taltenor.processing.ProcessPrinter;
import io.taltenor.processing.ProcessResult;
import io.taltenor.processing.Processor;
import io.taltenor.processing.ProcessorRegistry;
import io.taltenor.processing.ProcessorStep;
import io.taltenor.processing.tracking.DistributedProcessTracker;
import io.taltenor.processing.tracking.DistributedProcessTracker.DistributedLock;
import io.taltenor.processing.tracking.ParentTuple;
import io.taltenor.processing.tracking.ProcessStepStatus;
import io.taltenor.processing.tracking.StepRecord;
import io.taltenor.processing.util.ProcessStepCounter;
import io.taltenor.processing.util.ProcessStepTimer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * Abstract implementation of ProcessExecutor that delegates process state management to a
 * DistributedProcessTracker implementation.
 */
@Slf4j
public abstract class AbstractDistributedProcessExecutor implements ProcessExecutor {
    
    /**
     * Templates with %s placeholders are filled by String.format into NoProcessDataException
     * messages; the step variant reports the processor name and the missing step name.
     */
    private static final String NO_PROCESS_ERROR = "No record of process %s";
    private static final String NO_STEP_NAMED_ERROR = "Process [%s] has no step named %s";
    private static final String NO_STEP_ID_ERROR = "No record of step %s";
    private static final String NO_STEPS_ERROR = "Process %s has no steps";
    private static final String NO_COLLECTION_STEP = "Unable to find collection (%s) step execution in process %s";
    /**
     * These three use {} placeholders because they go to SLF4J log calls rather than
     * String.format.
     */
    private static final String LOCKING_PROCESS_TO_FAIL_SUBPROCESS = "Locking process {} step {} to fail subprocess parent";
    private static final String UNLOCKING_PROCESS_AFTER_FAILING_SUBPROCESS = "Unlocking process {} step {} after failing subprocess parent";
    private static final String INVALID_HANDLER_METHOD = "A subprocess in {} set a {} handler method {} that doesn't exist";

    /**
     * Incremented once per top-level step failure in failProcess, tagged with the processor name
     * and the failing step's name.
     */
    private final ProcessStepCounter processErrorCounter;
    /**
     * Wraps every processor.executeStep call in executeProcessor, tagged with processor and step
     * name.
     */
    private final ProcessStepTimer stepTimer;

    /**
     * Resolves the processor instance from the processor name stored in each process record, so
     * any process can be continued by whichever executor instance receives its message.
     */
    private final ProcessorRegistry processorRegistry;
    /**
     * Exposed so subclasses and callers share the same tracker instance used for all state and
     * locking here.
     */
    @Getter
    private final DistributedProcessTracker tracker;
    @Getter
    private final ExecutionEventHandler executionEventHandler;
    /**
     * Built on the same tracker; used to log a subprocess's state while it continues and to dump a
     * failing process at trace level.
     */
    private final ProcessPrinter processPrinter;

    protected AbstractDistributedProcessExecutor(ProcessorRegistry processorRegistry,
                                              DistributedProcessTracker tracker,
                                              ExecutionEventHandler executionEventHandler,
                                              MeterRegistry meterRegistry) {
        this.processorRegistry = processorRegistry;
        this.tracker = tracker;
        this.executionEventHandler = executionEventHandler;
        // Metric names are fixed here, so every executor registered in the same MeterRegistry
        // reports into the same counter and timer families.
        this.processErrorCounter = new ProcessStepCounter("processfw.step.error", meterRegistry);
        this.stepTimer = new ProcessStepTimer("processfw.step.timer", meterRegistry);
        this.processPrinter = new ProcessPrinter(tracker);
    }
    
    /**
     * Sends a message to continue process execution asynchronously.
     *
     * @param processId  process id
     * @param previousStepId previous executed step id
     * @param stepId  step id of the next step execution as returned by a processor
     * @param delay Duration to wait before executing next step.
     */
    protected abstract void sendStepMessage(UUID processId, UUID previousStepId, UUID stepId, Duration delay);

    /** {@inheritDoc} */
    @Override
    public <T, V> ProcessResult<V> start(Processor<T> processor, String stepName, Map<String, Object> args) {
        // Metadata is computed from the raw args before any process exists, so the same JsonNode
        // is handed to both the tracker and the event handler for the start event.
        final var metadata = processor.executeMetadataHandler(args);
        // A ParentTuple on ProcessContextHolder means this call happens inside executeSubprocess
        // of some parent step, so the new process is recorded as a subprocess of that step; with
        // an empty holder it becomes a top-level process.
        var processId = ProcessContextHolder.peek()
            .map(parentTuple -> {
                var uuid = tracker.startSubprocess(parentTuple.getParentId(), parentTuple.getStepId(), processor, stepName, args, metadata);
                executionEventHandler.startSubprocess(uuid, parentTuple.getParentId(), args, metadata);
                log.debug("Process [{}] {} - started subprocess {}", parentTuple.getParentId(), processor.getName(), uuid);
                return uuid;
            })
            .orElseGet(() -> {
                var uuid = tracker.startProcess(processor, stepName, args, metadata);
                executionEventHandler.startProcess(uuid, args, metadata);
                log.debug("Process [{}] - started process '{}'", uuid, processor.getName());
                return uuid;
            });
        // The record is read back after creation to find the first step; a process recorded with
        // no steps ends in NoProcessDataException with the NO_STEPS_ERROR text rather than
        // returning a result.
        var processRecord = tracker.getProcessRecord(processId)
            .orElseThrow(() -> new NoProcessDataException(String.format(NO_PROCESS_ERROR, processId)));
        Optional<UUID> startStep = processRecord.getStepIds().stream().findFirst();
        return (ProcessResult<V>) startStep
            .map(stepId -> {
                // Pushing (processId, stepId) makes any start call made while this first step runs
                // a subprocess of it; the pop sits in finally so an exception cannot leave a stale
                // parent on the holder for the next start in this context.
                ProcessContextHolder.push(new ParentTuple(processId, stepId));
                try {
                    // Only the first step runs synchronously on the caller's path; later steps
                    // reach executeNext through sendStepMessage.
                    var stepResult = executeNext( Resumable.builder().processId(processId).nextStepId(stepId).build());
                    // The returned result pairs the new process id with the first step's value and
                    // state, not the process's final outcome.
                    return ProcessResult.processId(processId).value(stepResult.getValue()).result(stepResult.getState()).build();
                } finally {
                    ProcessContextHolder.pop();
                }
            }).orElseThrow(() -> new NoProcessDataException(String.format(NO_STEPS_ERROR, processId)));
    }

    /** {@inheritDoc} */
    @Override
    public void resume(Resumable resumable) {
        // The loop walks from this process up through its parents; a cancelled process anywhere on
        // that chain stops the resume. Example: subprocess C under B under cancelled A is checked
        // as C, then B, then A, and returns at A without touching any step.
        var processId = resumable.getProcessId();
        var parentProcessId = processId;
        while (parentProcessId != null) {
            if (getTracker().isCancelled(parentProcessId)) {
                log.debug("Process {} is cancelled, not resuming", processId);
                return;
            } else if (getTracker().isSubprocess(parentProcessId)) {
                // A subprocess whose parent tuple is missing yields null, ending the walk as if it
                // were top-level.
                parentProcessId = getTracker().getParentTuple(parentProcessId).map(ParentTuple::getParentId).orElse(null);
            } else {
                parentProcessId = null;
            }
        }
        log.debug("Resuming process {}", processId);
        var processRecord = tracker.getProcessRecord(processId)
            .orElseThrow(() -> new NoProcessDataException(String.format(NO_PROCESS_ERROR, processId)));
        final var processor = processorRegistry.get(processRecord.getProcessorName());
        // The resume event is emitted before any step is checked, even when every step turns out
        // to be terminal and nothing runs.
        executionEventHandler.resumeProcess(processId, processor.executeMetadataHandler(processRecord.getArgs()));
        // Each step id of the process is checked separately; resumeNextStep decides per step from
        // its recorded status.
        processRecord.getStepIds().forEach(stepId -> resumeNextStep(resumable.toBuilder().nextStepId(stepId).build()));
    }

    /**
     * Acts on one step according to its status: paused steps are completed, terminal steps are
     * ignored, and other steps are descended into through their subprocess or collection children.
     */
    private void resumeNextStep(Resumable resumable) {
        log.trace("Checking if process {} step {} can be resumed", resumable.getProcessId(), resumable.getNextStepId());
        var processId = resumable.getProcessId();
        var stepId = resumable.getNextStepId();

        var stepRecord = tracker.getStepRecord(stepId)
            .orElseThrow(() -> new NoProcessDataException(String.format(NO_STEP_ID_ERROR, stepId)));
        // The status comes from a fresh tracker read, so a step finished by another consumer since
        // the message was sent falls into the terminal branch.
        switch (stepRecord.getStatus()) {
            case PAUSED:
                log.debug("Process {} is currently paused, resuming processing", processId);
                var processRecord = tracker.getProcessRecord(processId).orElseThrow(() -> new NoProcessDataException(String.format(NO_PROCESS_ERROR, processId)));
                final var processor = processorRegistry.get(processRecord.getProcessorName());
                // A paused step is completed as a success through handleRegularResult, which
                // finishes it and sends the message for the following step; the process args are
                // used because no step-specific args are loaded here.
                handleRegularResult(processId, stepRecord.getId(), processor, processRecord.getArgs(), ProcessResult.processId(processId).success());
                break;
            case FINISHED:
            case SKIPPED:
            case CANCELED:
            case ERROR:
            case WARNING:
                // Terminal statuses make resume idempotent: a repeated or late message leaves
                // already finished work unchanged.
                log.warn("Process {} step {} is already in a terminal state {}, ack'ing message without doing anything", processId, stepId, stepRecord.getStatus());
                break;
            default:
                // Any status not listed above, such as NEW or STARTED, lands here; the step itself
                // is not executed, only its subprocess or collection children are looked at.
                log.debug("Process {} step {} is in state {} and ready to be processed", processId, stepId, stepRecord.getStatus());
                // A step that owns a subprocess is resumed by recursing into the child process,
                // which repeats the cancel check from the child upward.
                if (stepRecord.getSubprocessId() != null) {
                    resume(Resumable.builder().processId(stepRecord.getSubprocessId()).build());
                } else {
                    // Child step ids whose records no longer exist are dropped by the filter
                    // instead of failing the resume.
                    if (!stepRecord.getParallelIds().isEmpty()) {
                        stepRecord.getParallelIds().stream()
                            .map(tracker::getStepRecord)
                            .filter(Optional::isPresent)
                            .map(Optional::get)
                            .forEach(r -> processCollectionStep(processId, r));
                    }
                    // Sequential children get the same treatment, so a paused child anywhere in
                    // the sequence is completed even if earlier siblings are still open.
                    if (!stepRecord.getSequentialIds().isEmpty()) {
                        stepRecord.getSequentialIds().stream()
                            .map(tracker::getStepRecord)
                            .filter(Optional::isPresent)
                            .map(Optional::get)
                            .forEach(r -> processCollectionStep(processId, r));
                    }
                }
        }
    }

    /**
     * Only two child states lead to action: a PAUSED child is completed as a success, and a
     * STARTED child running a subprocess has that subprocess resumed; children in any other state
     * are left as they are.
     */
    private void processCollectionStep(UUID processId, StepRecord r) {
        if (r.getStatus() == ProcessStepStatus.PAUSED) {
            var processRecord = tracker.getProcessRecord(processId).orElseThrow(() -> new NoProcessDataException(String.format(NO_PROCESS_ERROR, processId)));
            final var processor = processorRegistry.get(processRecord.getProcessorName());
            handleRegularResult(processId, r.getId(), processor, processRecord.getArgs(), ProcessResult.processId(processId).success());
        } else if (r.getStatus() == ProcessStepStatus.STARTED && r.getSubprocessId() != null) {
            resume(Resumable.builder().processId(r.getSubprocessId()).build());
        }
    }

    /**
     * With forceStop every step passes the status check; without it only PAUSED steps are
     * cancelled, so a step that is currently running is left alone.
     */
    @Override
    public void cancel(Resumable resumable, boolean forceStop) {
        cancel(resumable, processStepStatus -> forceStop || processStepStatus == ProcessStepStatus.PAUSED);
    }

    /**
     * Cancels each step that passes the status check, recursing into subprocesses and collection
     * children, then lets the tracker decide whether the whole process now counts as cancelled.
     */
    private void cancel(Resumable resumable, Function<ProcessStepStatus, Boolean> allowedStatusCheck) {
        log.debug("Cancelling process {}", resumable.getProcessId());
        var processId = resumable.getProcessId();
        var processRecord = tracker.getProcessRecord(processId)
            .orElseThrow(() -> new NoProcessDataException(String.format(NO_PROCESS_ERROR, processId)));
        final var processor = processorRegistry.get(processRecord.getProcessorName());
        // The cancel event goes out before any step is checked, so it is emitted even if no step
        // passes the status check.
        executionEventHandler.cancelProcess(processId, processor.executeMetadataHandler(processRecord.getArgs()));
        processRecord.getStepIds().forEach(stepId -> cancelNextStep(resumable.toBuilder().nextStepId(stepId).build(), allowedStatusCheck));
        // Only when the tracker reports the process cancelled after the step updates does the
        // cancellation handler run and the process get finished; otherwise the process record
        // stays open.
        if (tracker.isCancelled(processId)) {
            // The handler call is skipped for processors that define no cancellation handler.
            Optional.ofNullable(processor.getCancellationHandler()).ifPresent(processorCancellationHandler -> processor.executeCancellationHandler(processRecord.getArgs()));
            tracker.finishProcess(processId);
        }
    }

    /**
     * Cancels one step and whatever hangs off it: its subprocess and its parallel or sequential
     * children, applying the same status check at every level.
     */
    private void cancelNextStep(Resumable resumable, Function<ProcessStepStatus, Boolean> allowedStatusCheck) {
        log.debug("Cancelling process {} step {}", resumable.getProcessId(), resumable.getNextStepId());
        var processId = resumable.getProcessId();
        var stepId = resumable.getNextStepId();
        var stepRecord = tracker.getStepRecord(stepId)
            .orElseThrow(() -> new NoProcessDataException(String.format(NO_STEP_ID_ERROR, stepId)));
        // A step that fails the check returns before anything is written, so its subprocess and
        // children are not visited either.
        if (Boolean.FALSE.equals(allowedStatusCheck.apply(stepRecord.getStatus()))) {
            log.debug("Process {} is not in an allowed state to be cancelled", resumable.getProcessId());
            return;
        }
        var processRecord = tracker.getProcessRecord(processId)
            .orElseThrow(() -> new NoProcessDataException(String.format(NO_PROCESS_ERROR, processId)));
        final var processor = processorRegistry.get(processRecord.getProcessorName());
        final var metadata = processor.executeMetadataHandler(processRecord.getArgs());
        // The step is marked CANCELED with the resumable's message before its children are
        // handled, and no args, data or value are recorded.
        tracker.finishStep(stepId, null, resumable.getMessage(), ProcessStepStatus.CANCELED, null, null);
        executionEventHandler.finishStep(processId, stepId, null, false, metadata);
        // The subprocess is cancelled with the same message and status check, so a non-forced
        // cancel reaches only paused steps down the whole tree.
        if (stepRecord.getSubprocessId() != null) {
            cancel(Resumable.builder().processId(stepRecord.getSubprocessId()).message(resumable.getMessage()).build(), allowedStatusCheck);
        }
        // For a collection step an extra finishStep event is sent with the continue flag true,
        // after the one sent above with false.
        if (!stepRecord.getParallelIds().isEmpty()) {
            executionEventHandler.finishStep(processId, stepId, null, true, metadata);
            // Each child passing the check goes through handleRegularResult with a cancel result,
            // getting the same bookkeeping a finished child gets.
            final var anyCancelled = stepRecord.getParallelIds().stream()
                    .map(tracker::getStepRecord)
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .filter(r -> allowedStatusCheck.apply(r.getStatus()))
                    .map(r -> {
                        handleRegularResult(processId, r.getId(), processor, processRecord.getArgs(), ProcessResult.processId(processId).cancel());
                        return true;
                    })
                    .reduce(false, Boolean::logicalOr);
            // Handling the children can finish the collection step through finishCollectionStep
            // with a child's status, so the step is marked CANCELED again afterwards.
            if (anyCancelled) tracker.finishStep(stepId, null, resumable.getMessage(), ProcessStepStatus.CANCELED, null, null);
        }
        if (!stepRecord.getSequentialIds().isEmpty()) {
            executionEventHandler.finishStep(processId, stepId, null, true, metadata);
            // The sequential branch mirrors the parallel one, handling every matching child in the
            // collection rather than only the current one.
            final boolean anyCancelled = stepRecord.getSequentialIds().stream()
                    .map(tracker::getStepRecord)
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .filter(r -> allowedStatusCheck.apply(r.getStatus()))
                    .map(r -> {
                        handleRegularResult(processId, r.getId(), processor, processRecord.getArgs(), ProcessResult.processId(processId).cancel());
                        return true;
                    })
                    .reduce(false, Boolean::logicalOr);
            if (anyCancelled) tracker.finishStep(stepId, null, resumable.getMessage(), ProcessStepStatus.CANCELED, null, null);
        }
    }

    @Override
    public <V> ProcessResult<V> executeNext(Resumable resumable) {
        // A null previous step id marks the first step of a process, which only changes the log
        // text here.
        Optional.ofNullable(resumable.getPreviousStepId())
                .ifPresentOrElse(
                    previousId -> log.debug("Resuming process {} step {} after {}", resumable.getProcessId(), resumable.getNextStepId(), previousId),
                    () -> log.debug("Starting process {} step {}", resumable.getProcessId(), resumable.getNextStepId())
                );
        var processId = resumable.getProcessId();
        var previousStepId = resumable.getPreviousStepId();
        var nextStepId = resumable.getNextStepId();
        log.trace("Locking process {} step {} for resume", processId, nextStepId);
        // lock starts as null so the finally block can call unlock even when tracker.lock throws
        // before assigning it.
        DistributedLock lock = null;
        try {
            lock = tracker.lock(processId);
            final var status = tracker.getProcessStatus(processId);
            // Only a process already in ERROR stops here; a process with no recorded status
            // continues to the record lookups below.
            if (status.filter(s -> s == ProcessStepStatus.ERROR).isPresent()) {
                log.debug("Process {} has no status or is already failed, stopping execution", processId);
                return ProcessResult.<V>processId(processId).fail();
            }
        } finally {
            log.trace("Unlocking process {} step {} after resume", processId, nextStepId);
            tracker.unlock(lock);
        }
        // Looked up before the step runs so its value can be passed on as an argument.
        var previousStepRecord = tracker.getStepRecord(previousStepId);
        return (ProcessResult<V>) tracker.getProcessRecord(processId)
            .map(processRecord -> {
                return tracker.getStepRecord(nextStepId)
                    .map(stepRecord -> {
                        var processor = processorRegistry.get(processRecord.getProcessorName());
                        return processor.getStep(stepRecord.getMethodName())
                                 .map(step -> {
                                     var args = processRecord.getArgs();
                                     // The previous step's value is put into the args map taken
                                     // from the process record under the "__result_arg__" key;
                                     // when there is no previous record the key is left unset.
                                     previousStepRecord.map(StepRecord::getValue).ifPresent(r -> args.put("__result_arg__", r));
                                     try {
                                         log.debug("Executing process {} step {}, processor {} step {}", processId, nextStepId, processor.getName(), step.getMethodName());
                                         // ProcessException is unwrapped to its cause so exception
                                         // handlers are matched on the step's own exception; any
                                         // other exception is handled as thrown.
                                         return executeProcessor(processId, previousStepId, nextStepId, processor, step, args);
                                     } catch (ProcessException e) {
                                         return handleException(processId, nextStepId, step, processor, args, e.getCause());
                                     } catch (Exception e) {
                                         return handleException(processId, nextStepId, step, processor, args, e);
                                     }
                                 })
                                .orElseThrow(() -> new NoProcessDataException(String.format(NO_STEP_NAMED_ERROR, processor.getName(), stepRecord.getStepName())));
                    }).orElseThrow(() -> new NoProcessDataException(String.format(NO_STEP_ID_ERROR, nextStepId)));
            }).orElseGet(() -> {
                log.warn("No record of process {}", processId);
                return ProcessResult.processId(processId).fail();
            });
    }

    /**
     * Handles an exception thrown by a step in three stages: the processor's own exception
     * handler, then the exception handler method recorded on the parent step when this process is
     * a subprocess, and otherwise the same handling repeated at the parent process. With no parent
     * at all, the exception is rethrown as a ProcessException.
     */
    private ProcessResult<Object> handleException(UUID processId, UUID stepId, ProcessorStep step, Processor<?> processor, Map<String, Object> args, Throwable t) {
        log.debug("Exception in process {} step {}, processor {} step {}", processId, stepId, processor.getName(), step.getMethodName());
        // Present only when this process is a subprocess and executeSubprocess stored an exception
        // handler method on its parent step; its presence means the parent takes over, so the
        // failProcess calls below are skipped.
        final var exceptionHandlerMethod = tracker.getParentTuple(processId)
                .flatMap(parentTuple -> tracker.getProcessRecord(parentTuple.getParentId())
                        .flatMap(parentRecord -> Optional.ofNullable(tracker.getStepRecord(parentTuple.getStepId())
                                .orElseThrow(() -> new NoProcessDataException(String.format(NO_STEP_ID_ERROR, stepId)))
                                .getExceptionHandlerMethod())));
        // The processor picks a handler by the throwable, so an exception type without a handler
        // takes the else branch.
        final var exceptionHandler = processor.getExceptionHandler(t);
        Optional<ProcessException> exceptionFromHandler;
        if (exceptionHandler.isPresent()) {
            try {
                // When the processor's handler returns normally its result is returned at once,
                // and the parent's handler method is never consulted.
                var r = exceptionHandler.get().execute(processId, t, args);
                if (exceptionHandlerMethod.isEmpty()) failProcess(processId, stepId, processor, args, r);
                return r;
            } catch (ProcessException exception) {
                if (exceptionHandlerMethod.isEmpty()) {
                    failProcess(processId, stepId, processor, args, ProcessResult.value(exception.getCause().getMessage()).fail());
                    exceptionFromHandler = Optional.of(new ProcessException(processor.getName(), step.getStepName(), exception.getCause()));
                } else {
                    exceptionFromHandler = Optional.empty();
                }
            } catch (Exception exception) {
                if (exceptionHandlerMethod.isEmpty()) {
                    failProcess(processId, stepId, processor, args, ProcessResult.value(exception.getMessage()).fail());
                    exceptionFromHandler = Optional.of(new ProcessException(processor.getName(), step.getStepName(), exception));
                } else {
                    exceptionFromHandler = Optional.empty();
                }
            }
        } else {
            // Without a handler the failure message is the cause's message when there is a cause,
            // else the throwable's own message.
            if (exceptionHandlerMethod.isEmpty()) failProcess(processId, stepId, processor, args, ProcessResult.value(Optional.ofNullable(t.getCause()).orElse(t).getMessage()).fail());
            exceptionFromHandler = Optional.empty();
        }
        // For a subprocess, the parent step's handler method is run on the parent processor; when
        // the parent step has none, handling repeats one level up. A process with no parent tuple,
        // or with a missing parent record, throws the kept exception or a new ProcessException
        // wrapping the original throwable.
        return tracker.getParentTuple(processId)
            .map(parentTuple -> tracker.getProcessRecord(parentTuple.getParentId())
                .map(parentRecord -> {
                    return Optional.ofNullable(tracker.getStepRecord(parentTuple.getStepId())
                            .orElseThrow(() -> new NoProcessDataException(String.format(NO_STEP_ID_ERROR, stepId)))
                            .getExceptionHandlerMethod())
                            .map(handlerMethod -> {
                                var parentProcessor = processorRegistry.get(parentRecord.getProcessorName());
                                log.debug("Updating parent {} of process {} step {}", parentTuple.getParentId(), processId, stepId);
                                // The parent's args are copied and the child's args laid over
                                // them, so on equal keys the child wins: parent {a=1, b=2} with
                                // child {b=3} gives {a=1, b=3}.
                                final var parentArgs = new HashMap<>(parentRecord.getArgs());
                                parentArgs.putAll(args);
                                ProcessResult<Object> processResult;
                                try {
                                    // Unlike the failure handler in failProcess, this handler
                                    // method also receives the throwable.
                                    var handlerProcessResult = parentProcessor.executeHandlerMethod(handlerMethod, parentArgs, t);
                                    // Any exception from the handler method becomes a plain fail
                                    // result instead of propagating.
                                    processResult = ProcessResult.from(processId, handlerProcessResult);
                                } catch (Exception e) {
                                    processResult = ProcessResult.processId(processId).fail();
                                }
                                log.trace(LOCKING_PROCESS_TO_FAIL_SUBPROCESS, processId, stepId);
                                DistributedLock lock = null;
                                try {
                                    lock = tracker.lock(processId);
                                    // The subprocess step is finished with the handler result's
                                    // state, so a handler returning success records the step as
                                    // successful despite the exception.
                                    tracker.finishStep(stepId, args, processResult.getMessage(), processResult.getState(), processResult.getData(), null);
                                    executionEventHandler.finishSubprocess(
                                        processId,
                                        parentTuple.getParentId(),
                                        args,
                                        processResult.canContinue(),
                                        processResult.getState(),
                                        processResult.getValue(),
                                        processor.executeMetadataHandler(args)
                                    );
                                } finally {
                                    log.trace(UNLOCKING_PROCESS_AFTER_FAILING_SUBPROCESS, processId, stepId);
                                    tracker.unlock(lock);
                                }
                                // finishParent then finishes the parent step and either continues
                                // or fails the parent process depending on whether the handler
                                // result can continue.
                                finishParent(parentTuple.getParentId(), parentTuple.getStepId(), parentProcessor, args, processResult);
                                return processResult;
                            })
                            .orElseGet(() -> handleException(parentTuple.getParentId(), parentTuple.getStepId(), step, processorRegistry.get(parentRecord.getProcessorName()), parentRecord.getArgs(), t));
                }).orElseThrow(() -> exceptionFromHandler.orElse(new ProcessException(processor.getName(), step.getStepName(), t)))
            ).orElseThrow(() -> exceptionFromHandler.orElse(new ProcessException(processor.getName(), step.getStepName(), t)));
    }

    /**
     * Executes a processor step.  If ProcessResult.canContinue() is true, this delegates to executeNextStep( ) to send a message
     * to execute the next process step.
     *
     * @param processId process id
     * @param previousStepId previous step id
     * @param currentStepId current step id
     * @param processor processor instance
     * @param step step to execute
     * @param args arguments to the processor step
     * @param <V>   Custom processor result payload type
     * @return ProcessResult instance.
     */
    protected <V> ProcessResult<V> executeProcessor(UUID processId, UUID previousStepId, UUID currentStepId, Processor<?> processor, ProcessorStep step, Map<String, Object> args) {
        // Assigned inside the locked block and read by the step call and result handling that
        // follow.
        Map<String, Object> actualArgs;
        log.trace("Locking process {} step {} for executeProcessor", processId, currentStepId);
        DistributedLock lock = null;
        try {
            // Argument resolution, step start and the start event happen under the process lock;
            // the step body below runs after unlock, so other messages for the process are not
            // blocked while it executes.
            lock = tracker.lock(processId);
            // if step was parallel or sequential, get the correct arguments.
            actualArgs = getExecutionArguments(currentStepId, args);
            // Metadata is derived from the merged args, so collection children report metadata
            // based on their own entries.
            JsonNode metadata = processor.executeMetadataHandler(actualArgs);
            tracker.startStep(processId, currentStepId, actualArgs, metadata);
            executionEventHandler.startStep(processId, currentStepId, actualArgs, metadata);
            log.debug("Process [{}] '{}' - executing step '{}'", processId, processor.getName(), step.getStepName());
        } finally {
            log.trace("Unlocking process {} step {} after executeProcessor", processId, currentStepId);
            tracker.unlock(lock);
        }
        // A step that returns null becomes an empty Optional and takes the fail path at the end
        // instead of a NullPointerException.
        return (ProcessResult<V>) stepTimer.getTimer(processor.getName(), step.getStepName())
            .record(() -> Optional.ofNullable(processor.executeStep(processId, currentStepId, step, actualArgs)))
            .map(result -> {
                // A continuing result is dispatched by the first non-null field in the order
                // subprocess, parallel, sequential; a result with none of them is a regular
                // result.
                if (result.canContinue()) {
                    log.debug("Process [{}] '{}' step [{}] '{}' - returned true, processing next step", processId, processor.getName(), currentStepId, step.getStepName());
                    // process subprocess step
                    //handling for this result can be different depending on what type of result the previous step returned
                    return Optional.ofNullable(result.getSubprocess())
                        .map(subprocess -> handleSubprocessResult(processId, currentStepId, processor, actualArgs, result))
                        .orElseGet(() -> Optional.ofNullable(result.getParallel())
                            .map(parallel -> handleParallelResult(processId, currentStepId, processor, actualArgs, result))
                            .orElseGet(() -> Optional.ofNullable(result.getSequential())
                                .map(sequential -> handleSequentialResult(processId, currentStepId, processor, actualArgs, result))
                                .orElseGet(() -> handleRegularResult(processId, currentStepId, processor, actualArgs, result))));
                } else if (result.isRetry()) {
                    // A retry records the step's data and value, then re-sends the same step after
                    // the result's delay while keeping the original previous step, so the retried
                    // run gets the same "__result_arg__" value.
                    tracker.updateStep(currentStepId, actualArgs, processor.executeMetadataHandler(actualArgs), result.getData(), result.getValue());
                    sendStepMessage(processId, previousStepId, currentStepId, result.getDelay());
                    return result;
                } else if (result.isCanceled()) {
                    // A canceled result runs the cancellation handler and then goes through
                    // failProcess, so the step is recorded with the result's state through the
                    // failure path.
                    Optional.ofNullable(processor.getCancellationHandler()).ifPresent(processorCancellationHandler -> processor.executeCancellationHandler(actualArgs));
                    tracker.updateStep(currentStepId, actualArgs, processor.executeMetadataHandler(actualArgs), result.getData(), result.getValue());
                    failProcess(processId, currentStepId, processor, actualArgs, result);
                    return result;
                } else {
                    // Every other non-continuing result records the step's data and value and
                    // fails the process, propagating to any parent.
                    tracker.updateStep(currentStepId, actualArgs, processor.executeMetadataHandler(actualArgs), result.getData(), result.getValue());
                    failProcess(processId, currentStepId, processor, actualArgs, result);
                    return result;
                }
            }).orElseGet(() -> {
                // A null result records no data or value and fails the process with a plain fail
                // result.
                tracker.updateStep(currentStepId, actualArgs, processor.executeMetadataHandler(actualArgs), null, null);
                failProcess(processId, currentStepId, processor, actualArgs, ProcessResult.fail());
                return ProcessResult.processId(processId).fail();
            });
    }

    /**
     * Handles what happens as a result of a processor step that returned ProcessResult.Subprocess. Subprocesses are processes
     * started nested inside a step and report up the status of the subprocess as part of the parent step.
     * @param processId  process id
     * @param stepId  current running step id
     * @param processor  processor instance
     * @param actualArgs arguments for the current step that called the subprocess
     * @param result initial result returned by the parent process
     * @param <V> Custom processor result payload type
     * @return returns result of the parent process
     */
    protected <V> ProcessResult<V> handleSubprocessResult(UUID processId, UUID stepId, Processor<?> processor, Map<String, Object> actualArgs, ProcessResult<V> result) {
        // The subprocess runs synchronously through executeSubprocess; this step is not finished
        // here, because the subprocess finishes it from handleRegularResult when its last step
        // completes.
        log.debug("Got subprocess result in process {} step {}, executing as process", processId, stepId);
        //actually execute the child/sub process
        var subProcessResult = executeSubprocess(processId, stepId, processor, actualArgs, result.getSubprocess());
        // Only a continuing subprocess result updates this step with the child's data and value; a
        // failed child has already been propagated by failProcess.
        if (subProcessResult.canContinue()) {
            //update the step after getting the result of the subprocess if the subprocess finished successfully
            log.trace("Locking process {} step {} for update step after getting subprocess result", processId, stepId);
            DistributedLock lock = null;
            try {
                lock = tracker.lock(processId);
                tracker.updateStep(stepId, actualArgs, processor.executeMetadataHandler(actualArgs), subProcessResult.getData(), subProcessResult.getValue());
            } finally {
                log.trace("Unlocking process {} step {} after update step after getting subprocess result", processId, stepId);
                tracker.unlock(lock);
            }
        }
        return subProcessResult;
    }

    /**
     * Handles what happens as a result of a processor step that returned ProcessResult.Parallel.
     * This creates new steps from the collection defined in the original result and sends a message for each of them.
     * New steps will have an assigned parent tuple that references the step that originated them.
     * @param processId  process id
     * @param stepId  step id that returned a parallel result
     * @param processor  processor instance
     * @param actualArgs arguments for the current step that originated the collection
     * @param result The result that originated the parallel steps
     * @param <V> Custom processor result payload type
     * @return  ProcessResult.SUCCESS
     */
    protected <V> ProcessResult<V> handleParallelResult(UUID processId, UUID stepId, Processor<?> processor, Map<String, Object> actualArgs, ProcessResult<V> result) {
        // The step that returned the parallel result is finished first, then the step after it
        // becomes the collection step owning the new children.
        log.debug("Got parallel result in process {} step {}, creating steps and executing", processId, stepId);
        log.trace("Locking process {} step {} for finish step after getting parallel result", processId, stepId);
        DistributedLock lock = null;
        try {
            lock = tracker.lock(processId);
            JsonNode metadata = processor.executeMetadataHandler(actualArgs);
            // The originating step records its data and value with FINISHED status regardless of
            // the result's own state.
            tracker.finishStep(stepId, actualArgs, null, ProcessStepStatus.FINISHED, result.getData(), result.getValue());
            executionEventHandler.finishStep(processId, stepId, actualArgs, true, metadata);
            // add parallel step
            var nextStep = tracker.getNewStepAfter(stepId).orElseThrow(() -> new NoProcessDataException(String.format("Unable to find next step in parallel execution in process %s", processId)));
            // The ignoreFailures flag is handed to the tracker with the children.
            var parallelStepIds = tracker.createParallelSteps(processId, nextStep.getId(), processor, result.getParallel().collection(), result.isIgnoreFailures());
            // The collection step is started with the originating step's args and metadata, not
            // those of any child.
            tracker.startStep(processId, nextStep.getId(), actualArgs, metadata);
            // An empty collection has nothing to wait for, so the collection step is finished at
            // once and the process continues past it; for example a parallel over zero items goes
            // straight to the step after the collection.
            if (parallelStepIds.isEmpty()) {
                tracker.finishStep(nextStep.getId(), null,null, ProcessStepStatus.FINISHED, null, null);
                executeNextStep(processId, nextStep.getId(), processor, actualArgs, ProcessResult.success());
            } else {
                // Every child is sent with the originating step as its previous step, so each
                // child receives that step's value as "__result_arg__", and all share the result's
                // delay.
                parallelStepIds.forEach(uuid -> sendStepMessage(processId, stepId, uuid, result.getDelay()));
            }
        } finally {
            log.trace("Unlocking process {} step {} after finish step after getting parallel result", processId, stepId);
            tracker.unlock(lock);
        }
        // Success only means the children were scheduled; their outcomes are reported later
        // through handleRegularResult and finishCollectionStep.
        return ProcessResult.<V>processId(processId).success();
    }

    /**
     * Handles what happens as a result of a processor step that returned ProcessResult.Sequential.
     * This creates new steps from the collection defined in the original result and starts the first of them.
     * @param processId  process id
     * @param stepId  step id that returned a sequential result
     * @param processor  processor instance
     * @param actualArgs arguments for the current step that originated the collection
     * @param result The result that originated the sequential steps
     * @param <V> Custom processor result payload type
     * @return  ProcessResult.SUCCESS
     */
    protected <V> ProcessResult<V> handleSequentialResult(UUID processId, UUID stepId, Processor<?> processor, Map<String, Object> actualArgs, ProcessResult<V> result) {
        // Follows the same steps as handleParallelResult, except that only one child is sent at a
        // time.
        log.debug("Got sequential result in process {} step {}, creating steps and executing", processId, stepId);
        log.trace("Locking process {} step {} for finish step after getting sequential result", processId, stepId);
        DistributedLock lock = null;
        try {
            lock = tracker.lock(processId);
            JsonNode metadata = processor.executeMetadataHandler(actualArgs);
            tracker.finishStep(stepId, actualArgs, null, ProcessStepStatus.FINISHED, result.getData(), result.getValue());
            executionEventHandler.finishStep(processId, stepId, actualArgs, true, metadata);
            var nextStep = tracker.getNewStepAfter(stepId)
                .orElseThrow(() -> new NoProcessDataException(String.format("Unable to find next step in sequential execution in process %s", processId)));
            // The children are created in collection order, which is the order in which later
            // children are reached through getNewStepAfter.
            var sequentialStepIds = tracker.createSequentialSteps(processId, nextStep.getId(), processor, result.getSequential().collection(), result.isIgnoreFailures());
            tracker.startStep(processId, nextStep.getId(), actualArgs, metadata);
            if (sequentialStepIds.isEmpty()) {
                tracker.finishStep(nextStep.getId(), null, null, ProcessStepStatus.FINISHED, null, null);
                executeNextStep(processId, nextStep.getId(), processor, actualArgs, ProcessResult.success());
            } else {
                //only send the start of the collection, they will execute in order
                sequentialStepIds.stream().findFirst().ifPresent(uuid -> sendStepMessage(processId, stepId, uuid, result.getDelay()));
            }
        } finally {
            log.trace("Unlocking process {} step {} after finish step after getting sequential result", processId, stepId);
            tracker.unlock(lock);
        }
        return ProcessResult.<V>processId(processId).success();
    }

    /**
     * handleRegularResult: Handles anything but return parallel, return sequential or return subprocess.
     * Finishes the step and, depending on whether it belongs to a parallel or sequential collection or to a
     * subprocess, finishes the collection step or the subprocess and continues with the next step.
     *
     * @param processId  process id
     * @param stepId  step id that returned a regular result
     * @param processor  processor instance
     * @param actualArgs arguments for the current step
     * @param result The result returned from executing this step
     * @param <V>  Custom processor result payload type
     * @return ProcessResult.SUCCESS
     */
    protected <V> ProcessResult<V> handleRegularResult(UUID processId, UUID stepId, Processor<?> processor, Map<String, Object> actualArgs, ProcessResult<V> result) {
        // Finishes a step with the result's state and decides where execution goes next: past a
        // completed collection, into the next sibling of a sequential collection, back up to a
        // parent process when a subprocess ends, or to the next step of the same process.
        log.debug("Got regular result in process {} step {}, checking outcome", processId, stepId);
        log.trace("Locking process {} step {} for finish step after getting a regular result", processId, stepId);
        DistributedLock lock = null;
        try {
            // The lock is held across the whole decision, including the nested
            // finishCollectionStep and executeNextStep calls below.
            lock = tracker.lock(processId);
            JsonNode metadata = processor.executeMetadataHandler(actualArgs);
            // The step is recorded first, so the completion checks below already see this step as
            // finished.
            tracker.finishStep(stepId, actualArgs, result.getMessage(), result.getState(), result.getData(), result.getValue());
            executionEventHandler.finishStep(processId, stepId, actualArgs, result.canContinue(), metadata);
            // Three cases follow: a parallel child, a step outside any collection, and a
            // sequential child.
            if (tracker.isParallelStep(stepId)) {
                log.debug("Process {} step {} is a parallel step", processId, stepId);
                // if this step was part of a parallel execution (it will have a parent)
                // check if all the other parallel steps are finished in different threads,
                if (finishCollectionStep(stepId, processor, actualArgs, result)) {
                    // A child's parent tuple points at the collection step, so the next step is
                    // looked up after the collection step rather than after the child.
                    var parentTuple = tracker.getParentTuple(stepId)
                        .orElseThrow(() -> new NoProcessDataException(String.format(NO_COLLECTION_STEP, "parallel", stepId)));
                    // that means that all of the parallel steps are finished, and
                    // now we can proceed to the next step after the collection of parallel steps
                    executeNextStep(processId, parentTuple.getParentId(), processor, actualArgs, result);
                }
            } else if (!tracker.isSequentialStep(stepId)) {
                // A top-level step just moves on; a subprocess step may also be the last one,
                // which triggers finishing the parent step.
                if (tracker.isSubprocess(processId)) {
                    if (tracker.isFinished(processId)) {
                        var processRecord = tracker.getProcessRecord(processId).orElseThrow(
                            () -> new NoProcessDataException(String.format(NO_PROCESS_ERROR, processId)));
                        log.debug("Subprocess process {} step {} is finished", processId, stepId);
                        var tuple = tracker.getParentTuple(processId).orElseThrow(
                            () -> new NoProcessDataException("No parent available for finished subprocess " + processId));
                        var parentProcessRecord = tracker.getProcessRecord(tuple.getParentId()).orElseThrow(
                            () -> new NoProcessDataException(String.format(NO_PROCESS_ERROR, processId)));
                        // Every step status of the subprocess is collected and reduced by the
                        // tracker to one status for the parent step; a missing step record throws.
                        var statuses = processRecord.getStepIds().stream()
                            .map(uuid -> tracker.getStepRecord(uuid)
                                .orElseThrow(() -> new NoProcessDataException(String.format(NO_STEP_ID_ERROR, stepId))))
                            .map(StepRecord::getStatus)
                            .collect(Collectors.toCollection(ArrayList::new));
                        // orElseThrow with no supplier throws NoSuchElementException when the
                        // tracker cannot consolidate the statuses.
                        var subprocessFinishStatus = tracker.getConsolidatedStatus(statuses).orElseThrow();
                        // The parent step is finished with the parent's process args and the
                        // consolidated status, and only then is the subprocess itself marked
                        // finished.
                        tracker.finishStep(tuple.getStepId(), parentProcessRecord.getArgs(), result.getMessage(), subprocessFinishStatus, result.getData(), null);
                        executionEventHandler.finishStep(tuple.getParentId(), tuple.getStepId(), actualArgs, true, metadata);
                        tracker.finishSubprocess(processId);
                        executionEventHandler.finishSubprocess(processId, tuple.getParentId(), actualArgs, true, subprocessFinishStatus, result.getValue(), metadata);
                        // The parent step may itself be a collection child, so the completion
                        // check is repeated one level up and execution continues after that
                        // collection once it is complete.
                        if (getTracker().isParallelStep(tuple.getStepId())) {
                            log.debug("Subprocess process {} step {} inside a collection (parallel) step is finished", processId, stepId);
                            // handle subprocesses within parallel steps
                            if (finishCollectionStep(tuple.getStepId(), processor, actualArgs, result)) {
                                var parentTuple = tracker.getParentTuple(tuple.getStepId())
                                    .orElseThrow(() -> new NoProcessDataException(String.format(NO_COLLECTION_STEP, "parallel", stepId)));
                                var stepRecord = getTracker().getStepRecord(tuple.getStepId())
                                    .orElseThrow(() -> new NoProcessDataException(String.format(NO_PROCESS_ERROR, processId)));
                                // The process id comes from the parent step's record, so the next
                                // message belongs to the parent process, not the subprocess.
                                executeNextStep(stepRecord.getProcessId(), parentTuple.getParentId(), processor, actualArgs, result);
                            }
                        } else if (getTracker().isSequentialStep(tuple.getStepId())) {
                            log.debug("Subprocess process {} step {} inside a collection (sequential) step is finished", processId, stepId);
                            // handle subprocesses within sequential steps
                            var parentTuple = tracker.getParentTuple(tuple.getStepId())
                                .orElseThrow(() -> new NoProcessDataException(String.format(NO_COLLECTION_STEP, "sequential", stepId)));
                            // For a sequential parent, a finished collection continues after the
                            // collection step; otherwise the next sibling of the parent step is
                            // sent.
                            if (finishCollectionStep(tuple.getStepId(), processor, actualArgs, result)) {
                                var stepRecord = getTracker().getStepRecord(tuple.getStepId())
                                    .orElseThrow(() -> new NoProcessDataException(String.format(NO_PROCESS_ERROR, processId)));
                                executeNextStep(stepRecord.getProcessId(), parentTuple.getParentId(), processor, actualArgs, result);
                            } else {
                                // orElseThrow with no supplier throws NoSuchElementException when
                                // the parent step has no following sibling.
                                var stepRecord = tracker.getNewStepAfter(tuple.getStepId()).orElseThrow();
                                executeNextStep(stepRecord.getProcessId(), stepRecord.getId(), processor, actualArgs, result);
                            }
                        } else if (getTracker().isFinished(tuple.getStepId())) {
                            log.debug("Subprocess process {} step {} is finished, executing parents next step", processId, stepId);
                            executeNextStep(tuple.getParentId(), tuple.getStepId(), processor, actualArgs, ProcessResult.value(processRecord.getPayload()).result(result.getState()).build());
                        }
                    } else {
                        log.debug("Subprocess process {} step {} is not finished, continuing with next step", processId, stepId);
                        // The subprocess tree is logged at info level before its next step is
                        // sent.
                        processPrinter.info(processId, true);
                        executeNextStep(processId, stepId, processor, actualArgs, result);
                    }
                } else {
                    log.debug("Process {} step {} is regular step executing next step", processId, stepId);
                    executeNextStep(processId, stepId, processor, actualArgs, result);
                }
            } else {
                log.debug("Process {} step {} is a sequential step ", processId, stepId);
                // A sequential child either completes its collection, in which case execution
                // continues after the collection step, or hands over to its next sibling.
                if (finishCollectionStep(stepId, processor, actualArgs, result)) {
                    var parentTuple = tracker.getParentTuple(stepId)
                        .orElseThrow(() -> new NoProcessDataException(String.format(NO_COLLECTION_STEP, "sequential", stepId)));
                    executeNextStep(processId, parentTuple.getParentId(), processor, actualArgs, result);
                } else {
                    // A cancelled child stops the sequence: the cancellation handler runs and a
                    // cancel result is returned instead of the usual success, with no further
                    // sibling sent.
                    if (tracker.isCancelled(stepId)) {
                        log.debug("Collection (sequential) step in process {} step {} is cancelled", processId, stepId);
                        Optional.ofNullable(processor.getCancellationHandler()).ifPresent(processorCancellationHandler -> processor.executeCancellationHandler(actualArgs));
                        return ProcessResult.<V>processId(processId).value(result.getValue()).cancel();
                    }
                    // The next sibling must exist when the collection is not complete; its absence
                    // throws NoProcessDataException.
                    var stepRecord = tracker.getNewStepAfter(stepId).orElseThrow(
                        () -> new NoProcessDataException(String.format(NO_COLLECTION_STEP, "sequential", stepId)));
                    executeNextStep(processId, stepRecord.getId(), processor, actualArgs, result);
                }
            }
        } finally {
            log.trace("Unlocking process {} step {} after finish step after getting a regular result", processId, stepId);
            tracker.unlock(lock);
        }
        // Callers get success carrying the step's value; the step's own state was already recorded
        // by finishStep above.
        return ProcessResult.<V>processId(processId).value(result.getValue()).success();
    }

    /**
     * Check if all of the steps of a parallel or sequential collection are finished and update the collection step status.
     * @param stepId id of a step inside the collection
     * @param processor the processor that is running the process
     * @param actualArgs arguments used to execute a processor step
     * @param previousResult The result of the step inside the collection
     * @param <V>   Custom processor result payload type
     * @return true if collection step is finished
     */
    protected <V> boolean finishCollectionStep(UUID stepId, Processor<?> processor, Map<String, Object> actualArgs, ProcessResult<V> previousResult) {
        // The child's parent tuple identifies the collection step; a child without one throws.
        var parentTuple = tracker.getParentTuple(stepId)
            .orElseThrow(() -> new NoProcessDataException(String.format(NO_COLLECTION_STEP, "(parallel or sequential)", stepId)));

        // The children are only checked when the collection step is already finished or has child
        // records.
        if (tracker.isFinished(parentTuple.getParentId()) || tracker.getStepRecord(parentTuple.getParentId()).map(StepRecord::hasChildren).orElse(false)) {
            var childStepsAllCompleted = tracker.getStepRecord(parentTuple.getParentId())
                .map(StepRecord::getChildIds)
                .map(uuids -> tracker.isFinished(uuids.toArray(UUID[]::new)))
                .orElse(false);
            if (childStepsAllCompleted) {
                log.debug("Collection (parallel or sequential) step in process {} step {} is finished", parentTuple.getParentId(), stepId);
                // The collection takes the status of the child that completed it, or NEW when that
                // child has none; for example a last child ending in WARNING marks the collection
                // WARNING.
                ProcessStepStatus stepStatus = tracker.getStepStatus(stepId).orElse(ProcessStepStatus.NEW);
                // Data and value of the completing child become the collection step's data and
                // value.
                tracker.finishStep(parentTuple.getParentId(), null, null, stepStatus, previousResult.getData(), previousResult.getValue());
                var parentStepRecord = getTracker().getStepRecord(parentTuple.getParentId()).orElseThrow(() -> new NoProcessDataException(String.format(NO_STEP_ID_ERROR, parentTuple.getParentId())));
                // The event uses the collection step's own process id and args, which matters when
                // the caller's process id belongs to a subprocess.
                executionEventHandler.finishStep(parentStepRecord.getProcessId(), parentTuple.getParentId(), parentStepRecord.getArgs(), true, processor.executeMetadataHandler(actualArgs));
                return true;
            }
        }
        // A collection already in ERROR is failed again with this child's data, and false keeps
        // the caller from moving past the collection.
        if (tracker.isError(parentTuple.getParentId())) {
            log.debug("Collection (parallel or sequential) step in process {} step {} failed", parentTuple.getParentId(), stepId);
            tracker.failStep(parentTuple.getParentId(), actualArgs, null, ProcessStepStatus.ERROR, previousResult.getData(), null);
        }
        return false;
    }

    /**
     * finishParent: Called when a subprocess is finished, finishes the parent step with the state of the given result
     * and either continues or fails the parent process.
     * @param processId  process id of the parent
     * @param stepId  step that called a process
     * @param processor processor instance of the parent
     * @param actualArgs arguments used to execute a processor step
     * @param previousResult result whose state is applied to the parent step
     */
    protected <V> void finishParent(UUID processId, UUID stepId, Processor<?> processor, Map<String, Object> actualArgs, ProcessResult<V> previousResult) {
        // The parent step is first finished with only the result's message and state;
        // handleRegularResult then records it again with args, data and value when the result can
        // continue.
        tracker.finishStep(stepId, null, previousResult.getMessage(), previousResult.getState(), null, null);
        // A continuing result moves the parent process on; otherwise failProcess fails the parent
        // and climbs further up.
        if (previousResult.canContinue()) {
            handleRegularResult(processId, stepId, processor, actualArgs, previousResult);
        } else {
            failProcess(processId, stepId, processor, actualArgs, previousResult);
        }
    }
    /**
     * Finish the currently running process.
     * @param processId process id of the process to finish
     * @param processor processor instance running the process
     * @param args arguments, used only for the metadata handler
     * @param previousResult previous result
     */
    protected <V> void finishProcess(UUID processId, Processor<?> processor, Map<String, Object> args, ProcessResult<V> previousResult) {
        // Marks a process finished and emits the finish event under the process lock.
        log.trace("Locking process {} for finish process", processId);
        DistributedLock lock = null;
        try {
            lock = tracker.lock(processId);
            // The status is read before finishProcess so the event reports the status the process
            // had, defaulting to FINISHED when the tracker holds none.
            var processStatus = tracker.getProcessStatus(processId).orElse(ProcessStepStatus.FINISHED);
            tracker.finishProcess(processId);
            // The continue flag in the event comes from the last result, so a process that ends
            // after a warning step still reports whether that result could continue.
            executionEventHandler.finishProcess(processId, previousResult.canContinue(), processStatus, previousResult.getValue(),
                processor.executeMetadataHandler(args));
        } finally {
            log.trace("Unlocking process {} after finish process", processId);
            tracker.unlock(lock);
        }
    }

    /**
     * Entry point for callers holding only ids: it loads the processor and the step's own args and
     * fails with a plain fail result; a processor name the registry returns null for throws
     * NoProcessDataException.
     */
    protected void failProcess(UUID processId, UUID stepId) {
        var processRecord = tracker.getProcessRecord(processId).orElseThrow(() -> new NoProcessDataException(String.format(NO_PROCESS_ERROR, processId)));
        var processor = Optional.ofNullable(processorRegistry.get(processRecord.getProcessorName()))
            .orElseThrow(() -> new NoProcessDataException(String.format("Processor %s doesn't exist", processRecord.getProcessorName())));
        var stepRecord = tracker.getStepRecord(stepId).orElseThrow(() -> new NoProcessDataException(String.format(NO_STEP_ID_ERROR, stepId)));
        failProcess(processId, stepId, processor, stepRecord.getArgs(), ProcessResult.fail());
    }

    /**
     * Fail the current process and mark the parent step and process as failed.
     * @param processId id of the process to fail
     * @param stepId id of the step that was running the process
     * @param processor processor instance
     * @param actualArgs arguments used to execute the processor step
     * @param result previous result
     */
    protected void failProcess(UUID processId, UUID stepId, Processor<?> processor, Map<String, Object> actualArgs, ProcessResult<?> result) {
        // Three outcomes follow: a subprocess whose parent step names a failure handler lets that
        // handler decide the parent's fate; a subprocess without one fails its step and process
        // and repeats the failure on the parent step; a top-level process fails its step and
        // itself.
        log.debug("Process {} step {} is failed", processId, stepId);
        // The dump is built only when trace is enabled, avoiding the cost of rendering the process
        // tree otherwise.
        if (log.isTraceEnabled()) log.trace(processPrinter.toString(processId, true));
        tracker.getParentTuple(processId).ifPresentOrElse(parent -> {
            // These two checks only log; the handling below is the same for both.
            if (tracker.isSubprocess(processId)) {
                log.debug("Failed process {} step {} is a subprocess", processId, stepId);
            } else if (tracker.isParallelStep(stepId)) {
                log.debug("Failed process {} step {} is a parallel step", processId, stepId);
            }
            var parentProcessRecord = tracker.getProcessRecord(parent.getParentId()).orElseThrow(() -> new NoProcessDataException(String.format(NO_PROCESS_ERROR, parent.getParentId())));
            Processor<?> parentProcessor = processorRegistry.get(parentProcessRecord.getProcessorName());
            // This is the parent step's record, where executeSubprocess stored the failure handler
            // method name.
            var stepRecord = tracker.getStepRecord(parent.getStepId()).orElseThrow(() -> new NoProcessDataException(String.format(NO_STEP_ID_ERROR, stepId)));
            Optional.ofNullable(stepRecord.getFailureHandlerMethod()).ifPresentOrElse(handlerMethod -> {
                log.debug("Updating parent {} of process {} step {}", parent.getParentId(), processId, stepId);
                final var args = new HashMap<String, Object>();
                // The parent process args are copied first and the parent step's args laid over
                // them; null maps are skipped.
                Optional.ofNullable(parentProcessRecord.getArgs()).ifPresent(args::putAll);
                Optional.ofNullable(stepRecord.getArgs()).ifPresent(args::putAll);
                ProcessResult<?> processResult;
                try {
                    // The failure handler receives no throwable, unlike the exception handler in
                    // handleException.
                    var handlerProcessResult = parentProcessor.executeHandlerMethod(handlerMethod, args);
                    processResult = ProcessResult.from(processId, handlerProcessResult);
                } catch (Exception e) {
                    // An exception from the handler becomes a plain fail result, so the parent is
                    // then failed through finishParent.
                    processResult = ProcessResult.processId(processId).fail();
                }
                log.trace(LOCKING_PROCESS_TO_FAIL_SUBPROCESS, processId, stepId);
                DistributedLock lock = null;
                try {
                    lock = tracker.lock(processId);
                    // The failing step is finished with the handler result's state, while the
                    // finish event still reports the original result's value.
                    tracker.finishStep(stepId, actualArgs, processResult.getMessage(), processResult.getState(), processResult.getData(), null);
                    executionEventHandler.finishSubprocess(
                        processId,
                        parent.getParentId(),
                        actualArgs,
                        processResult.canContinue(),
                        processResult.getState(),
                        result.getValue(),
                        processor.executeMetadataHandler(actualArgs)
                    );
                } finally {
                    log.trace(UNLOCKING_PROCESS_AFTER_FAILING_SUBPROCESS, processId, stepId);
                    tracker.unlock(lock);
                }
                // finishParent uses the handler's result, so a handler returning success lets the
                // parent process continue despite the child's failure.
                finishParent(parent.getParentId(), parent.getStepId(), parentProcessor, parentProcessRecord.getArgs(), processResult);
            }, () -> {
                log.trace(LOCKING_PROCESS_TO_FAIL_SUBPROCESS, processId, stepId);
                DistributedLock lock = null;
                try {
                    lock = tracker.lock(processId);
                    log.debug("Failing parent {} of process {} step {}", parent.getParentId(), processId, stepId);
                    // The step is failed with ERROR and the subprocess marked failed before the
                    // parent is touched, so the child's state is settled before the failure moves
                    // up.
                    tracker.failStep(stepId, actualArgs, null, ProcessStepStatus.ERROR, result.getData(), null);
                    tracker.failSubprocess(processId, result.getValue());
                    executionEventHandler.finishSubprocess(processId, parent.getParentId(), actualArgs, false, ProcessStepStatus.ERROR, result.getValue(), processor.executeMetadataHandler(actualArgs));
                } finally {
                    log.trace(UNLOCKING_PROCESS_AFTER_FAILING_SUBPROCESS, processId, stepId);
                    tracker.unlock(lock);
                }
                // Recursing with the parent's ids repeats this same decision one level up, ending
                // at the top-level branch below.
                failProcess(parent.getParentId(), parent.getStepId(), parentProcessor, parentProcessRecord.getArgs(), result);
            });
        }, () -> {
            log.debug("Failed process {} step {} is not a subprocess", processId, stepId);
            // At the top level the step record is needed only for the step name used by the error
            // counter.
            var stepRecord = tracker.getStepRecord(stepId).orElseThrow(() -> new NoProcessDataException(String.format(NO_STEP_ID_ERROR, stepId)));
            log.trace("Locking process {} step {} to fail subprocess", processId, stepId);
            DistributedLock lock = null;
            try {
                lock = tracker.lock(processId);
                JsonNode metadata = processor.executeMetadataHandler(actualArgs);
                // The step keeps the result's own state, which is CANCELED when called from the
                // canceled branch of executeProcessor.
                tracker.failStep(stepId, actualArgs, result.getMessage(), result.getState(), result.getData(), result.getValue());
                processErrorCounter.getCounter(processor.getName(), stepRecord.getStepName()).increment();
                executionEventHandler.finishStep(processId, stepId, actualArgs, false, metadata);
                // The process is failed with the result's value, and the finish event always
                // reports ERROR with the continue flag false.
                tracker.failProcess(processId, result.getValue());
                executionEventHandler.finishProcess(processId, false, ProcessStepStatus.ERROR, result.getValue(), metadata);
            } finally {
                log.trace("Unlocking process {} step {} after failing subprocess", processId, stepId);
                tracker.unlock(lock);
            }
        });
    }

    /**
     * Sends a message to execute the next step in the process.  No message is sent if the previous result is
     * PAUSED or CANCELED; if there is no next step, the process is finished instead.
     * @param processId current process id
     * @param currentStepId current step id
     * @param processor current processor
     * @param args arguments from the current step
     * @param previousResult previous result. This will be used to get the delay to apply before the next step.
     * @param <V>   Custom processor result payload type
     */
    protected <V> void executeNextStep(UUID processId, UUID currentStepId, Processor<?> processor, Map<String, Object> args, ProcessResult<V> previousResult) {
        // A paused result sends nothing and emits a pause event; a later resume completes the
        // paused step through handleRegularResult.
        if (previousResult.getState() == ProcessStepStatus.PAUSED) {
            log.debug("Finished step in process {} step {} is paused, not sending next message", processId, currentStepId);
            executionEventHandler.pauseProcess(processId, processor.executeMetadataHandler(args));
        } else if (previousResult.getState() == ProcessStepStatus.CANCELED) {
            // A canceled result only runs the cancellation handler; no message is sent and the
            // process is not finished here.
            log.debug("Finished step in process {} step {} is cancelled, not sending next message", processId, currentStepId);
            Optional.ofNullable(processor.getCancellationHandler()).ifPresent(processorCancellationHandler -> processor.executeCancellationHandler(args));
        } else {
            log.debug("Executing next step (after) in process {} step {}", processId, currentStepId);
            // The step after the current one is sent after the previous result's delay; when there
            // is none the process is finished with that result.
            tracker.getNewStepAfter(currentStepId).ifPresentOrElse(
                nextStep -> sendStepMessage(processId, currentStepId, nextStep.getId(), previousResult.getDelay()),
                () -> {
                    finishProcess(processId, processor, args, previousResult);
                }
            );
        }
    }

    /**
     * Execute a subprocess and update the parent step with the result
     * @param processId parent process id
     * @param stepId current step id
     * @param processor processor instance
     * @param args current processor arguments
     * @param subprocess the subprocess to execute
     * @param <V> custom data type
     * @return the final result of the subprocess
     */
    protected <V> ProcessResult<V> executeSubprocess(UUID processId, UUID stepId, Processor<?> processor, Map<String, Object> args, ProcessResult.Subprocess<V> subprocess) {
        // Handler method names are recorded on the current step before the child runs, so
        // failProcess and handleException can find them if the child fails.
        log.trace("Locking process {} step {} to update failure/exception handler", processId, stepId);
        DistributedLock lock = null;
        try {
            lock = tracker.lock(processId);
            // A failure handler name is stored only if the processor has a method of that name
            // accepting these args; a non-blank unknown name logs a warning, while a blank one is
            // dropped silently.
            Optional.ofNullable(subprocess.failureHandlerMethodName())
                .filter(s -> processor.hasMethod(s, args))
                .ifPresentOrElse(handler -> tracker.setFailureHandlerMethod(stepId, handler),
                    () -> {
                        if (StringUtils.isNotBlank(subprocess.failureHandlerMethodName())) {
                            log.warn(INVALID_HANDLER_METHOD, processor.getName(), "failure", subprocess.failureHandlerMethodName());
                        }
                    });
            // The exception handler is probed with a "__throwable__" entry, first as a Throwable
            // and then as an Exception, so a handler method taking either type is accepted.
            Optional.ofNullable(subprocess.exceptionHandlerMethodName())
                .filter(s -> {
                    final var methodArgs = new HashMap<String, Object>(args);
                    methodArgs.put("__throwable__", new Throwable());
                    if (processor.hasMethod(s, methodArgs)) return true;
                    methodArgs.clear();
                    methodArgs.putAll(args);
                    methodArgs.put("__throwable__", new Exception());
                    return processor.hasMethod(s, methodArgs);
                })
                .ifPresentOrElse(handler -> tracker.setExceptionHandlerMethod(stepId, handler),
                    () -> {
                        if (StringUtils.isNotBlank(subprocess.exceptionHandlerMethodName())) {
                            log.warn(INVALID_HANDLER_METHOD, processor.getName(), "exception", subprocess.exceptionHandlerMethodName());
                        }
                    });
        } finally {
            log.trace("Unlocking process {} step {} after updating handlers", processId, stepId);
            tracker.unlock(lock);
        }
        //actually execute the child/sub process
        ProcessResult<V> subprocessResult;
        // The pushed tuple makes a start call inside subprocess.execute create the child as a
        // subprocess of this step; the pop in finally runs on every exit, including the rethrow.
        ProcessContextHolder.push(new ParentTuple(processId, stepId));
        try {
            // The child is started and its first step run synchronously here; its later steps
            // arrive through messages.
            subprocessResult = subprocess.execute();
        } catch (Exception e) {
            // With a matching exception handler, its result fails this step and a fail result is
            // returned; without one, the step is failed with the exception's message and the
            // original exception is rethrown unchanged.
            processor.getExceptionHandler(e).ifPresentOrElse(handler -> {
                var r = handler.execute(processId, e, args);
                failProcess(processId, stepId, processor, args, r);
            }, () -> {
                failProcess(processId, stepId, processor, args, ProcessResult.value(e.getMessage()).fail());
                throw rethrow(e);
            });
            // Reached only through the handler branch, since the no-handler branch leaves by
            // rethrowing.
            return ProcessResult.<V>processId(processId).fail();
        } finally {
            ProcessContextHolder.pop();
        }
        log.trace("Locking process {} step {} to update result after subprocess {}", processId, stepId, subprocessResult.getProcessId());
        DistributedLock updateResultLock = null;
        try {
            updateResultLock = tracker.lock(processId);
            log.debug("Updating payload from subprocess {} step {}", subprocessResult.getProcessId(), stepId);
            // The child's value is stored as the child process's payload, which is what the parent
            // continues with when the child later finishes.
            tracker.setProcessPayload(subprocessResult.getProcessId(), subprocessResult.getValue());
            tracker.updateStep(stepId, args, processor.executeMetadataHandler(args), subprocessResult.getData(), subprocessResult.getValue());
            executionEventHandler.updateStep(stepId, args, processor.executeMetadataHandler(args));
        } finally {
            log.trace("Unlocking process {} step {} after updating result after subprocess {}", processId, stepId, subprocessResult.getProcessId());
            tracker.unlock(updateResultLock);
        }
        // The returned result carries the child's process id, so handleSubprocessResult gets the
        // child's value and whether it can continue.
        return ProcessResult.<V>processId(subprocessResult.getProcessId())
            .value(subprocessResult.getValue())
            .result(subprocessResult.canContinue())
            .build();
    }

    /**
     * Collection children run with the process args overlaid by their own step args, the child
     * winning on equal keys: process {x=1} with child {item=a} gives {x=1, item=a}. A copy is made
     * only in that case; other steps get the same map passed in.
     */
    protected Map<String, Object> getExecutionArguments(UUID stepId, Map<String, Object> args) {
        // if step was parallel or sequential, get the correct arguments.
        Map<String, Object> actualArgs = args;
        if (tracker.isParallelStep(stepId) || tracker.isSequentialStep(stepId)) {
            var processStepRecord = tracker.getStepRecord(stepId);
            if (processStepRecord.isPresent()) {
                actualArgs = new HashMap<>(args);
                actualArgs.putAll(processStepRecord.get().getArgs());
            }
        }
        return actualArgs;
    }

    // rethrows a checked exception from a lambda without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // At the call site T is inferred as RuntimeException, so a checked exception passes
        // through the lambda without being declared or wrapped; the cast is unchecked, so the
        // original exception object is thrown, and the return type only lets callers write throw
        // rethrow(e).
        throw (T) thrown;
    }
}
