/*
 * Tracks processes and their steps in expiring Redis maps that subclasses supply through the
 * abstract accessors, evaluating descriptions and counting step outcomes in Micrometer. Each
 * operation reads a record, changes it and writes it back, and every write resets its expiry in
 * hours. Step statuses live in a separate status map keyed by step id, and a process's status is
 * rebuilt from the entries of its top-level steps. Four parent maps link steps to processes,
 * collection children to their parent step, and subprocesses to the parent process and step.
 * Finishing a process either deletes its records or rewrites them with the shorter finished
 * timeout.
 */
package io.taltenor.processing.tracking.redis;

import com.fasterxml.jackson.databind.JsonNode;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.tracing.Tracer;
import io.taltenor.processing.NoProcessDataException;
import io.taltenor.processing.Processor;
import io.taltenor.processing.evaluation.ExpressionEvaluator;
import io.taltenor.processing.tracking.DistributedProcessTracker;
import io.taltenor.processing.tracking.ParentTuple;
import io.taltenor.processing.tracking.ProcessInspector;
import io.taltenor.processing.tracking.ProcessRecord;
import io.taltenor.processing.tracking.ProcessStepStatus;
import io.taltenor.processing.tracking.StepRecord;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DurationFormatUtils;
import org.redisson.api.RMapCache;
import org.springframework.transaction.annotation.Transactional;

/**
 * Tracks all of the steps of a process, evaluates description expressions
 * and persists process and step records
 */
@Slf4j
@Transactional
public abstract class AbstractRedisProcessTracker implements DistributedProcessTracker {

    /**
     * Format for the NoProcessDataException message when a process record cannot be loaded; %s
     * receives the process id.
     */
    private final static String NO_PROCESS_ERROR = "Unable to get stored process %s";

    /**
     * Format for the NoProcessDataException message when a step record cannot be loaded; %s
     * receives the step id.
     */
    private final static String NO_STEP_ERROR = "Unable to get stored process step %s";

    /**
     * Exposed through a Lombok getter; startProcess hands its current span to ProcessInspector
     * when it builds a new process record.
     */
    @Getter
    private final Tracer tracer;

    /**
     * Produces the description text for processes and steps; the result overwrites the record's
     * description in startProcess, startSubprocess, startStep and updateStep.
     */
    private final ExpressionEvaluator expressionEvaluator;

    /**
     * How long, in hours, the records of a finished process are kept before they
     * expire (0 deletes them as soon as the process finishes)
     */
    protected final long deleteFinishedTimeout;

    /**
     * How long, in hours, we keep a process and its steps before they're expired (unless
     * deleted first)
     */
    protected final long timeToLive;

    /**
     * Registered as processfw.step.success and incremented by the private finishStep when the
     * status is FINISHED.
     */
    private final Counter successStepCounter;

    /**
     * Incremented by the private finishStep when a non-empty message comes with a status in
     * ProcessStepStatus.successful(), so the same step can also raise the success counter.
     */
    private final Counter warningStepCounter;

    /**
     * Incremented by the private finishStep for status ERROR.
     */
    private final Counter failedStepCounter;

    /**
     * Incremented by the private finishStep for status CANCELED.
     */
    private final Counter cancelledStepCounter;

    /**
     * Registers the four step counters with the given registry; both timeouts are read as hours,
     * because every write here passes TimeUnit.HOURS.
     */
    protected AbstractRedisProcessTracker(Tracer tracer,
                                          ExpressionEvaluator expressionEvaluator,
                                          MeterRegistry meterRegistry,
                                          long deleteFinishedTimeout,
                                          long timeToLive) {
        this.tracer = tracer;
        this.expressionEvaluator = expressionEvaluator;
        this.deleteFinishedTimeout = deleteFinishedTimeout;
        this.timeToLive = timeToLive;
        this.successStepCounter = Counter.builder("processfw.step.success").register(meterRegistry);
        this.warningStepCounter = Counter.builder("processfw.step.warning").register(meterRegistry);
        this.failedStepCounter = Counter.builder("processfw.step.failed").register(meterRegistry);
        this.cancelledStepCounter = Counter.builder("processfw.step.cancelled").register(meterRegistry);
    }

    /**
     * getStepRecord wraps the result with Optional.ofNullable, so a null return is treated as a
     * missing step.
     */
    protected abstract StepRecord getStep(UUID stepId);

    /**
     * Writes a step record with the given expiry; callers pass timeToLive while a process runs and
     * deleteFinishedTimeout once it has finished.
     */
    protected abstract void updateStep(UUID stepId, StepRecord stepRecord, long ttl, TimeUnit timeUnit);

    /**
     * Called only from finishProcess when deleteFinishedTimeout is 0.
     */
    protected abstract void removeStep(UUID stepId);

    /**
     * Maps a step id to a ParentTuple whose parent id is the owning process; the second element is
     * null for top-level steps and the parent step id for collection children.
     */
    protected abstract RMapCache<UUID, ParentTuple> getStepToParentMap();

    /**
     * getProcessRecord wraps the result with Optional.ofNullable, so a null return is treated as a
     * missing process.
     */
    protected abstract ProcessRecord getProcess(UUID processId);

    /**
     * The returned record is not used by any caller here.
     */
    protected abstract ProcessRecord updateProcess(UUID processId, ProcessRecord processRecord, long ttl, TimeUnit timeUnit);

    /**
     * Called only from finishProcess when deleteFinishedTimeout is 0.
     */
    protected abstract void removeProcess(UUID processId);

    /**
     * Maps a parallel child step id to a ParentTuple of (parent step id, the child's own id); a
     * key here makes isParallelStep true.
     */
    protected abstract RMapCache<UUID, ParentTuple> getParallelStepToParentStepMap();

    /**
     * Maps a sequential child step id to a ParentTuple of (parent step id, the child's own id); a
     * key here makes isSequentialStep true.
     */
    protected abstract RMapCache<UUID, ParentTuple> getSequentialStepToParentStepMap();

    /**
     * Maps a subprocess id to a ParentTuple of (parent process id, parent step id), written by
     * startSubprocess.
     */
    protected abstract RMapCache<UUID, ParentTuple> getSubprocessToParentMap();

    /**
     * Maps a step id to a ProcessStepStatus name; readers convert values back with
     * ProcessStepStatus.valueOf, so each value must be an exact enum constant name.
     */
    protected abstract RMapCache<UUID, String> getStatusMap();

    /**
     * Creates the process record and one step record per step found by ProcessInspector, registers
     * each step as NEW with its process as parent, then evaluates the description and stores the
     * process.
     */
    @Override
    public UUID startProcess(Processor<?> processor, String stepName, Map<String, Object> args, JsonNode metadata) {
        ProcessInspector<?> processInspector = new ProcessInspector<>(processor);
        ProcessRecord processRecord = processInspector.createProcessRecord(tracer.currentSpan(), stepName, args);
        log.debug("Process [{}] - started", processRecord.getId());

        List<StepRecord> stepRecords = processInspector.createStepRecords(processRecord.getId(), stepName);
        // Each step id is appended to the in-memory process record here, and that record is stored
        // only later, so the saved process already lists all of its top-level steps.
        stepRecords.forEach(stepRecord -> {
            this.getStepToParentMap().put(stepRecord.getId(), new ParentTuple(processRecord.getId(), null), this.timeToLive, TimeUnit.HOURS);
            processRecord.getStepIds().add(stepRecord.getId());
            this.getStatusMap().put(stepRecord.getId(), ProcessStepStatus.NEW.name(), this.timeToLive, TimeUnit.HOURS);
            this.updateStep(stepRecord.getId(), stepRecord, this.timeToLive, TimeUnit.HOURS);
        });

        // Evaluated after the step ids are added, so the evaluator sees the complete record.
        String processDescription = this.expressionEvaluator.evaluate(processRecord, args, metadata);

        // finishProcess measures the process duration from this start time.
        processRecord.setStarted(new Date());
        processRecord.setDescription(processDescription);

        setOrUpdateProcessRecord(processRecord);

        return processRecord.getId();
    }

    @Override
    public void setProcessPayload(UUID processId, Object payload) {
        // Throws NoProcessDataException if no record exists for the id; a null id counts as
        // missing, because getProcessRecord returns empty for it.
        ProcessRecord processRecord = this
                .getProcessRecord(processId)
                .orElseThrow(
                        () -> new NoProcessDataException(String.format(NO_PROCESS_ERROR, processId)));
        processRecord.setPayload(payload);
        setOrUpdateProcessRecord(processRecord);
        log.debug("Process [{}] - stored result", processRecord.getId()
        );
    }

    /**
     * The step must have an entry in the step-to-parent map; the process record is loaded only to
     * confirm it exists and to log its id.
     */
    @Override
    public void setFailureHandlerMethod(UUID stepId, String failureHandlerMethod) {
        ParentTuple parentTuple = this.getStepToParentMap().get(stepId);
        ProcessRecord processRecord = this
                .getProcessRecord(parentTuple.getParentId())
                .orElseThrow(() -> new NoProcessDataException(String.format(NO_PROCESS_ERROR, parentTuple.getParentId())));
        StepRecord stepRecord = this
                .getStepRecord(stepId)
                .orElseThrow(() -> new NoProcessDataException(String.format(NO_STEP_ERROR, stepId)));
        stepRecord.setFailureHandlerMethod(failureHandlerMethod);
        setOrUpdateStepRecord(stepRecord);
        log.debug("Process [{}] - set failure handler", processRecord.getId()
        );
    }

    /**
     * Has the same preconditions as setFailureHandlerMethod; only the exception handler field of
     * the step record changes.
     */
    @Override
    public void setExceptionHandlerMethod(UUID stepId, String exceptionHandlerMethod) {
        ParentTuple parentTuple = this.getStepToParentMap().get(stepId);
        ProcessRecord processRecord = this
                .getProcessRecord(parentTuple.getParentId())
                .orElseThrow(() -> new NoProcessDataException(String.format(NO_PROCESS_ERROR, parentTuple.getParentId())));
        StepRecord stepRecord = this
                .getStepRecord(stepId)
                .orElseThrow(() -> new NoProcessDataException(String.format(NO_STEP_ERROR, stepId)));
        stepRecord.setExceptionHandlerMethod(exceptionHandlerMethod);
        setOrUpdateStepRecord(stepRecord);
        log.debug("Process [{}] - set failure handler", processRecord.getId()
        );
    }

    /**
     * Finishes without a payload; the process status comes from its step statuses.
     */
    @Override
    public void finishProcess(UUID processId) {
        finishProcess(processId, null, duration -> log.debug("Process [{}] - finished in {}", processId, duration));
    }

    /**
     * Stores the payload, but the process status is not forced to a failure; finishProcess still
     * derives it from the step statuses.
     */
    @Override
    public void failProcess(UUID processId, Object payload) {
        finishProcess(processId, payload, duration -> log.debug("Process [{}] - failed in {}", processId, duration));
    }

    /**
     * Sets the derived status, any payload and the finish time, then either deletes the records or
     * shortens their expiry, and finally passes the formatted duration to the logging consumer.
     */
    private void finishProcess(UUID processId, Object payload, Consumer<String> output) {
        ProcessRecord processRecord = this
                .getProcessRecord(processId)
                .orElseThrow(
                        () -> new NoProcessDataException(String.format(NO_PROCESS_ERROR, processId)));
        // The status is left unchanged when the process has no step ids, because getProcessStatus
        // then returns empty.
        this.getProcessStatus(processRecord).ifPresent(processRecord::setStatus);
        Optional.ofNullable(payload).ifPresent(processRecord::setPayload);
        processRecord.setFinished(new Date());
        // Stored with timeToLive first; the else branch below rewrites it with the finished
        // timeout.
        setOrUpdateProcessRecord(processRecord);
        // A timeout of 0 removes the process, its top-level step records and their step-to-parent
        // entries; status map and parent-map entries are left to expire on their own TTL.
        if (this.deleteFinishedTimeout == 0) {
            this.removeProcess(processRecord.getId());
            processRecord
                    .getStepIds()
                    .forEach(stepId -> {
                        this.removeStep(stepId);
                        this.getStepToParentMap().remove(stepId);
                    });
        } else {
            // Only ids in the process's step list are rewritten, so collection children created by
            // createParallelSteps or createSequentialSteps keep their timeToLive expiry; a value
            // of 24, for example, keeps each top-level step for 24 hours.
            processRecord.getStepIds().forEach(stepId -> {
                StepRecord stepRecord = this
                        .getStepRecord(stepId)
                        .orElseThrow(
                                () -> new NoProcessDataException(String.format(NO_STEP_ERROR, stepId)));
                this.updateStep(stepRecord.getId(), stepRecord, deleteFinishedTimeout, TimeUnit.HOURS);
            });

            // Written last, so its deleteFinishedTimeout expiry replaces the timeToLive set by
            // setOrUpdateProcessRecord above.
            this.updateProcess(processId, processRecord, deleteFinishedTimeout, TimeUnit.HOURS);
        }

        // A process started at 10:00:00.000 and finished at 10:01:30.500 gives 90500 ms, which
        // formatDurationHMS renders as 00:01:30.500.
        Duration duration = Duration.between(processRecord.getStarted().toInstant(), processRecord.getFinished().toInstant());
        output.accept(DurationFormatUtils.formatDurationHMS(duration.toMillis()));
    }

    /**
     * The parent step must exist before the subprocess is started; the new subprocess id is then
     * recorded on the parent step and in the subprocess map.
     */
    @Override
    public UUID startSubprocess(UUID parentProcessId, UUID parentStepId, Processor<?> processor, String stepName, Map<String, Object> args, JsonNode metadata) {
        StepRecord parentStepRecord = this
                .getStepRecord(parentStepId)
                .orElseThrow(() -> new NoProcessDataException(String.format(NO_STEP_ERROR, parentStepId)));

        // Runs the full startProcess path, so the subprocess gets its own step records and status
        // entries with timeToLive.
        UUID subprocessId = this.startProcess(processor, stepName, args, metadata);
        parentStepRecord.setSubprocessId(subprocessId);

        ProcessRecord processRecord = this
                .getProcessRecord(subprocessId)
                .orElseThrow(
                        () -> new NoProcessDataException(String.format(NO_PROCESS_ERROR, parentProcessId)));

        if (parentStepRecord.getSubprocessId() != null) {
            // The parent step's description is evaluated against the subprocess record with the
            // subprocess args and metadata.
            String parentStepDescription = this.expressionEvaluator.evaluate(processRecord, args, metadata);
            parentStepRecord.setDescription(parentStepDescription);
        }

        // This entry makes isSubprocess true and lets finishSubprocess and failSubprocess return
        // the parent tuple.
        this
                .getSubprocessToParentMap()
                .put(subprocessId, new ParentTuple(parentProcessId, parentStepId), this.timeToLive, TimeUnit.HOURS);

        // The parent step is saved last, holding both the subprocess id and its new description.
        setOrUpdateStepRecord(parentStepRecord);

        return subprocessId;
    }

    /**
     * Finishes the subprocess first and then looks up its parent; the subprocess map entry
     * survives finishProcess, because even the delete path does not remove it. Returns null, not
     * an empty Optional, with a warning when no parent is found.
     */
    @Override
    public ParentTuple finishSubprocess(UUID subprocessId) {
        this.finishProcess(subprocessId);
        return this
                .getParentTuple(subprocessId)
                .orElseGet(() -> {
                    log.warn("SubProcess [{}] finished but no parent processId available", subprocessId);
                    return null;
                });
    }

    /**
     * Works like finishSubprocess, but stores the payload through failProcess.
     */
    @Override
    public ParentTuple failSubprocess(UUID subprocessId, Object payload) {
        this.failProcess(subprocessId, payload);
        return this
                .getParentTuple(subprocessId)
                .orElseGet(() -> {
                    log.warn("SubProcess [{}] failed but no parent processId available", subprocessId);
                    return null;
                });
    }

    /**
     * Expands a step into one child per collection element, built by ProcessInspector from the
     * parent's method name, step name and description expression, and returns the child ids in the
     * order createCollectionSteps produces them.
     */
    @Override
    public List<UUID> createParallelSteps(UUID processId, UUID stepId, Processor<?> processor, Collection<?> collection, boolean ignoreFailures) {
        ProcessInspector<?> processInspector = new ProcessInspector<>(processor);
        StepRecord stepRecord = this.getStepRecord(stepId).orElseThrow(() -> new NoProcessDataException(String.format(NO_STEP_ERROR, stepId)));

        List<UUID> newStepIds = processInspector.createCollectionSteps(processId, collection, stepRecord.getMethodName(), stepRecord.getStepName(),
                stepRecord.getDescriptionExpression(), ignoreFailures)
                .stream()
                .map(newStep -> {
                    // These side effects run while the stream is collected: each child joins the
                    // parent's parallelIds, is marked NEW, and is registered in both the
                    // step-to-parent and parallel maps before it is stored.
                    stepRecord.getParallelIds().add(newStep.getId());
                    this.getStatusMap().put(newStep.getId(), ProcessStepStatus.NEW.name(), this.timeToLive, TimeUnit.HOURS);
                    this.getStepToParentMap().put(newStep.getId(), new ParentTuple(processId, stepId), this.timeToLive, TimeUnit.HOURS);
                    this.getParallelStepToParentStepMap().put(newStep.getId(), new ParentTuple(stepId, newStep.getId()), this.timeToLive, TimeUnit.HOURS);
                    setOrUpdateStepRecord(newStep);
                    return newStep.getId();
                })
                .collect(Collectors.toCollection(ArrayList::new));
        // The parent is saved once, after the stream, so its parallelIds list holds every child.
        setOrUpdateStepRecord(stepRecord);
        return newStepIds;
    }

    /**
     * Follows the same steps as createParallelSteps, but uses sequentialIds and the sequential
     * map; getNewStepAfter walks sequentialIds in this order to pick the next NEW child.
     */
    @Override
    public List<UUID> createSequentialSteps(UUID processId, UUID stepId, Processor<?> processor, Collection<?> collection, boolean ignoreFailures) {
        ProcessInspector<?> processInspector = new ProcessInspector<>(processor);
        StepRecord stepRecord = this.getStepRecord(stepId).orElseThrow(() -> new NoProcessDataException(String.format(NO_STEP_ERROR, stepId)));
        List<UUID> newStepIds = processInspector.createCollectionSteps(processId, collection, stepRecord.getMethodName(), stepRecord.getStepName(),
                stepRecord.getDescriptionExpression(), ignoreFailures)
                .stream()
                .map(newStep -> {
                    // Appending to sequentialIds in the order elements are processed fixes the
                    // execution order that getNewStepAfter relies on.
                    stepRecord.getSequentialIds().add(newStep.getId());
                    this.getStatusMap().put(newStep.getId(), ProcessStepStatus.NEW.name(), this.timeToLive, TimeUnit.HOURS);
                    this.getStepToParentMap().put(newStep.getId(), new ParentTuple(processId, stepId), this.timeToLive, TimeUnit.HOURS);
                    this.getSequentialStepToParentStepMap().put(newStep.getId(), new ParentTuple(stepId, newStep.getId()), this.timeToLive, TimeUnit.HOURS);
                    setOrUpdateStepRecord(newStep);
                    return newStep.getId();
                })
                .collect(Collectors.toCollection(ArrayList::new));
                // The parent is saved only after every child has been added to its sequentialIds.
                setOrUpdateStepRecord(stepRecord);
                return newStepIds;
    }

    @Override
    public boolean isSubprocess(UUID id) {
        // Tests membership only; the entry expires with timeToLive hours after startSubprocess.
        return this.getSubprocessToParentMap().containsKey(id);
    }

    @Override
    public boolean isParallelStep(UUID id) {
        // True only for children registered by createParallelSteps, not for their parent step.
        return this.getParallelStepToParentStepMap().containsKey(id);
    }

    @Override
    public boolean isSequentialStep(UUID id) {
        // True only for children registered by createSequentialSteps, not for their parent step.
        return this.getSequentialStepToParentStepMap().containsKey(id);
    }

    @Override
    public Optional<ParentTuple> getParentTuple(UUID id) {
        // The subprocess map is checked first, then the parallel map, then the sequential map; the
        // first map holding the id decides the tuple.
        if (this.getSubprocessToParentMap().containsKey(id))
            return Optional.of(this.getSubprocessToParentMap().get(id));
        if (this.getParallelStepToParentStepMap().containsKey(id))
            return Optional.of(this.getParallelStepToParentStepMap().get(id));
        if (this.getSequentialStepToParentStepMap().containsKey(id))
            return Optional.of(this.getSequentialStepToParentStepMap().get(id));
        return Optional.empty();
    }

    /**
     * Marks the process STARTED and the step STARTED in the status map, then either starts the
     * step record or counts a retry when it is already STARTED.
     */
    @Override
    public void startStep(UUID processId, UUID stepId, Map<String, Object> args, JsonNode metadata) {

        ProcessRecord processRecord = this
                .getProcessRecord(processId)
                .orElseThrow(
                        () -> new NoProcessDataException(String.format(NO_PROCESS_ERROR, processId)));
        // The process status is set and saved before the step is loaded, so a missing step still
        // leaves the process marked STARTED.
        processRecord.setStatus(ProcessStepStatus.STARTED);
        setOrUpdateProcessRecord(processRecord);
        this.getStatusMap().put(stepId, ProcessStepStatus.STARTED.name(), this.timeToLive, TimeUnit.HOURS);

        StepRecord stepRecord = this
                .getStepRecord(stepId)
                .orElseThrow(() -> new NoProcessDataException(String.format(NO_STEP_ERROR, stepId)));

        // The first call stamps the start time; a second call on a STARTED step keeps that time
        // and raises retryCount, for example from 0 to 1.
        if (stepRecord.getStatus() != ProcessStepStatus.STARTED) {
            stepRecord.setStarted(new Date());
            stepRecord.setStatus(ProcessStepStatus.STARTED);
        } else {
            stepRecord.setRetryCount(stepRecord.getRetryCount() + 1);
        }

        // A step with no collection children gets an evaluated description; a parent of parallel
        // or sequential children shows its plain step name.
        if (stepRecord.getSequentialIds().isEmpty() && stepRecord.getParallelIds().isEmpty()) {
            String stepDescription = expressionEvaluator.evaluate(processRecord, stepRecord, args, metadata);
            stepRecord.setDescription(stepDescription);
        } else {
            stepRecord.setDescription(stepRecord.getStepName());
        }

        setOrUpdateStepRecord(stepRecord);
        log.debug("Process [{}] step [{}] - started"
                , processId
                , stepId);
    }


    /**
     * Replaces the process args (null included), sets value and data only when they are non-null,
     * and re-evaluates the step description.
     */
    @Override
    public void updateStep(UUID stepId, Map<String, Object> args, JsonNode metadata, JsonNode data, Object value) {
        ParentTuple parentTuple = this.getStepToParentMap().get(stepId);
        ProcessRecord processRecord = this
                .getProcessRecord(parentTuple.getParentId())
                .orElseThrow(() -> new NoProcessDataException(String.format(NO_PROCESS_ERROR, parentTuple.getParentId())));
        processRecord.setArgs(args);
        setOrUpdateProcessRecord(processRecord);
        StepRecord stepRecord = this
                .getStepRecord(stepId)
                .orElseThrow(() -> new NoProcessDataException(String.format(NO_STEP_ERROR, stepId)));
        Optional.ofNullable(value).ifPresent(stepRecord::setValue);
        Optional.ofNullable(data).ifPresent(stepRecord::setData);

        // Steps that own a subprocess keep the description that startSubprocess derived from it.
        if (stepRecord.getSubprocessId() == null) {
            String description = expressionEvaluator.evaluate(processRecord, stepRecord, args, metadata);
            stepRecord.setDescription(description);
        }

        setOrUpdateStepRecord(stepRecord);
        log.debug("Process [{}] step [{}] - updated args", processRecord.getId(), stepId
        );
    }

    /**
     * For a parallel or sequential child, the child's status is written to the status map and its
     * parent record is re-saved (refreshing its timeToLive) before the shared finish logic runs.
     */
    @Override
    public void finishStep(UUID stepId, Map<String, Object> args, String warning, ProcessStepStatus status, JsonNode data, Object value) {
        Optional.ofNullable(this.getParallelStepToParentStepMap().get(stepId))
                .flatMap(tuple -> this.getStepRecord(tuple.getParentId()))
                .ifPresent(parent -> {
                    // This write happens before the private finishStep checks for cancellation, so
                    // a child's status is recorded even in a canceled process.
                    this.getStatusMap().put(stepId, status.name(), this.timeToLive, TimeUnit.HOURS);
                    this.setOrUpdateStepRecord(parent);
                });
        Optional.ofNullable(this.getSequentialStepToParentStepMap().get(stepId))
                .flatMap(tuple -> this.getStepRecord(tuple.getParentId()))
                .ifPresent(parent -> {
                    this.getStatusMap().put(stepId, status.name(), this.timeToLive, TimeUnit.HOURS);
                    this.setOrUpdateStepRecord(parent);
                });
        // The step must be registered in the step-to-parent map, which supplies the process id.
        ParentTuple parentTuple = this.getStepToParentMap().get(stepId);
        this.finishStep(parentTuple.getParentId(), stepId, args, status, warning, data, value,
                s -> log.debug("Process [{}] step [{}] - finished in {}", parentTuple.getParentId(), stepId, s));
    }

    /**
     * Finishes the step with the given status and message, then, when it is a parallel or
     * sequential child, fails its parent step the same way and fails the parent's process with the
     * payload.
     */
    @Override
    public void failStep(UUID stepId, Map<String, Object> args, String message, ProcessStepStatus status, JsonNode data, Object payload) {
        this.finishStep(this.getStepToParentMap().get(stepId).getParentId(), stepId, args, status, message, data, payload,
                s -> log.debug("Process [{}] step [{}] - failed in {}", this.getStepToParentMap().get(stepId).getParentId(), stepId, s));
        Optional.ofNullable(this.getParallelStepToParentStepMap().get(stepId))
                .ifPresent(tuple -> this
                                .getStepRecord(tuple.getParentId())
                                .ifPresent(parent -> {
                                    // The recursive call repeats this handling for the parent
                                    // step, so a failure climbs through nested collection steps;
                                    // the parent must itself have a step-to-parent entry.
                                    this.failStep(tuple.getParentId(), args, message, status, data, payload);
                                    this.getStepRecord(tuple.getParentId())
                                            .ifPresent(stepRecord -> this.failProcess(stepRecord.getProcessId(), payload));
                                }));
        Optional.ofNullable(this.getSequentialStepToParentStepMap().get(stepId))
                .ifPresent(tuple -> this
                .getStepRecord(tuple.getParentId())
                .ifPresent(parent -> {
                    this.failStep(tuple.getParentId(), args, message, status, data, payload);
                    this.getStepRecord(tuple.getParentId())
                            .ifPresent(stepRecord -> this.failProcess(stepRecord.getProcessId(), payload));
                }));
    }

    /**
     * Increments counters, then, unless the process is canceled, records the status, value,
     * message, data and finish time on the step and recomputes the process status.
     */
    private void finishStep(UUID processId, UUID stepId, Map<String, Object> args, ProcessStepStatus status, String message, Object data, Object value, Consumer<String> output) {

        // Checked separately from the switch, so FINISHED with the message "partial" raises both
        // the warning and success counters if FINISHED is in ProcessStepStatus.successful().
        if (StringUtils.isNotEmpty(message) && ProcessStepStatus.successful().contains(status)) {
            this.warningStepCounter.increment();
        }
        // Statuses other than ERROR, CANCELED and FINISHED match no case and increment no counter.
        switch (status) {
            case ERROR:
                this.failedStepCounter.increment();
                break;
            case CANCELED:
                this.cancelledStepCounter.increment();
                break;
            case FINISHED:
                this.successStepCounter.increment();
                break;
        }
        ProcessRecord processRecord = this
                .getProcessRecord(processId)
                .orElseThrow(() -> new NoProcessDataException(String.format(NO_PROCESS_ERROR, processId)));

        // Counters have already been incremented, but neither the status map nor any record is
        // changed for a canceled process.
        if (processRecord.getStatus() == ProcessStepStatus.CANCELED) {
            log.debug("Process [{}] was canceled, not updating steps or process", processId);
            return;
        }

        // Written before the step record loads, so the status map is updated even if the step
        // record then turns out to be missing.
        this.getStatusMap().put(stepId, status.name(), this.timeToLive, TimeUnit.HOURS);


        StepRecord stepRecord = this
                .getStepRecord(stepId)
                .orElseThrow(() -> new NoProcessDataException(String.format(NO_STEP_ERROR, stepId)));


        stepRecord.setStatus(status);
        if (value != null) {
            stepRecord.setValue(value);
        }
        // The first message is kept: with an existing "timeout" and a new "retry failed", the
        // message stays "timeout".
        if (StringUtils.isNotBlank(message) && StringUtils.isBlank(stepRecord.getMessage())) {
            stepRecord.setMessage(message);
        }
        Optional.ofNullable(data).ifPresent(stepRecord::setData);
        stepRecord.setFinished(new Date());
        setOrUpdateStepRecord(stepRecord);

        // Recomputed after this step's status map entry was updated, so the process status already
        // reflects this step; args change only when non-null.
        this.getProcessStatus(processRecord).ifPresent(processRecord::setStatus);
        Optional.ofNullable(args).ifPresent(processRecord::setArgs);
        setOrUpdateProcessRecord(processRecord);
        // A step that was never started logs "0 (never started)" instead of a duration.
        Optional.ofNullable(stepRecord.getStarted())
                .ifPresentOrElse(started -> {
                            Duration duration = Duration.between(started.toInstant(), stepRecord.getFinished().toInstant());
                            output.accept(DurationFormatUtils.formatDurationHMS(duration.toMillis()));
                        },
                        () -> output.accept("0 (never started)"));
    }

    @Override
    public Optional<ProcessRecord> getProcessRecord(UUID processId) {
        // A null id returns empty without touching the store.
        return Optional
                .ofNullable(processId)
                .flatMap(id -> Optional.ofNullable(this.getProcess(id)));
    }

    /**
     * Authoritative source of truth for storing a process record
     */
    public void setOrUpdateProcessRecord(ProcessRecord processRecord) {
        // Resets the process expiry to timeToLive hours on each call, which is why finishProcess
        // calls updateProcess directly afterwards to apply deleteFinishedTimeout.
        this.updateProcess(processRecord.getId(), processRecord, this.timeToLive, TimeUnit.HOURS);
    }

    @Override
    public List<StepRecord> getStepRecords(UUID processId) {
        // An unknown process yields an empty list; only top-level step ids are followed, and a
        // listed id without a stored record throws NoProcessDataException.
        return
                this.getProcessRecord(processId)
                        .map(ProcessRecord::getStepIds)
                        .stream()
                        .flatMap(Collection::stream)
                        .map(stepId -> this
                                .getStepRecord(stepId)
                                .orElseThrow(
                                        () -> new NoProcessDataException(String.format(NO_STEP_ERROR, stepId))))
                        .collect(Collectors.toCollection(ArrayList::new));
    }

    @Override
    public Optional<StepRecord> getStepRecord(UUID stepId) {
        // A null id returns empty without touching the store.
        if (stepId == null) return Optional.empty();

        return Optional.ofNullable(this.getStep(stepId));
    }


    @Override
    public List<StepRecord> getStepRecord(UUID... stepIds) {
        // Unlike the single-id form, missing steps appear as null entries in the list, and each
        // id, null included, is passed straight to getStep.
        return Arrays
                .stream(stepIds)
                .map(this::getStep)
                .collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * Authoritative source of truth for storing a step record
     */
    public void setOrUpdateStepRecord(StepRecord stepRecord) {
        // Resets the step expiry to timeToLive hours on each call; finishProcess uses updateStep
        // directly to apply the finished timeout.
        this.updateStep(stepRecord.getId(), stepRecord, this.timeToLive, TimeUnit.HOURS);
    }

    @Override
    public boolean isStatus(UUID id, Predicate<Stream<ProcessStepStatus>> comparator) {
        // The id is tried as a process first, then as a parallel child, then as a sequential
        // child, and finally as a plain step.
        Optional<ProcessRecord> process = this.getProcessRecord(id);
        if (process.isPresent()) {
            // Returns false when no status is available for an existing process.
            return this.getProcessStatus(id)
                    .map(s -> {
                        log.debug("Process {} is {}", id, s);
                        return comparator.test(Stream.of(s));
                    })
                    .orElse(false);

        } else if (this.isParallelStep(id)) {
            // A parallel child is judged by the statuses of all its siblings, itself included,
            // read from the status map; for example, siblings FINISHED and STARTED give the
            // comparator a stream of both. The stream is lazy, so the lookups run as the
            // comparator consumes it.
            Stream<ProcessStepStatus> stepStatuses = this
                    .getParentTuple(id)
                    .flatMap(parentTuple -> this.getStepRecord(parentTuple.getParentId()))
                    .map(stepRecord -> stepRecord
                            .getParallelIds()
                            .stream()
                            .map(uuid -> ProcessStepStatus.valueOf(this.getStatusMap().get(uuid))))
                    .orElseGet(() -> {
                        // Reached only when the parent record is missing; it repeats the lookup
                        // and throws NoProcessDataException naming the missing tuple or parent.
                        ParentTuple parentTuple = this.getParentTuple(id).orElseThrow(() -> new NoProcessDataException(String.format("No parent tuple for parallel step %s", id)));
                        StepRecord parentStepRecord = this
                                .getStepRecord(parentTuple.getParentId())
                                .orElseThrow(() -> new NoProcessDataException(String.format("No record for parent found for parallel step %s", parentTuple.getParentId())));
                        return parentStepRecord
                                .getParallelIds()
                                .stream()
                                .map(uuid -> ProcessStepStatus.valueOf(this.getStatusMap().get(uuid)));
                    });
            return comparator.test(stepStatuses);
        } else if (this.isSequentialStep(id)) {
            // A sequential child is judged by the statuses of all entries in its parent's
            // sequentialIds, in the same lazy way.
            Stream<ProcessStepStatus> stepStatuses = this
                    .getParentTuple(id)
                    .flatMap(parentTuple -> this.getStepRecord(parentTuple.getParentId()))
                    .map(stepRecord -> stepRecord
                            .getSequentialIds()
                            .stream()
                            .map(uuid -> ProcessStepStatus.valueOf(this.getStatusMap().get(uuid))))
                    .orElseGet(() -> {
                        ParentTuple parentTuple = this.getParentTuple(id).orElseThrow(() -> new NoProcessDataException(String.format("No parent tuple for sequential step %s", id)));
                        StepRecord parentStepRecord = this
                                .getStepRecord(parentTuple.getParentId())
                                .orElseThrow(() -> new NoProcessDataException(String.format("No record for parent found for sequential step %s", parentTuple.getParentId())));
                        return parentStepRecord
                                .getSequentialIds()
                                .stream()
                                .map(uuid -> ProcessStepStatus.valueOf(this.getStatusMap().get(uuid)));
                    });
            return comparator.test(stepStatuses);
        } else {
            Optional<StepRecord> stepRecord = this.getStepRecord(id);
            // A plain step with parallel children is judged by the children's status map entries.
            if (stepRecord.isPresent() && !stepRecord.get().getParallelIds().isEmpty()) {
                return comparator.test(
                        stepRecord
                                .get()
                                .getParallelIds()
                                .stream()
                                .map(this.getStatusMap()::get)
                                .map(ProcessStepStatus::valueOf));
            }
            // Otherwise the step record's own status field is tested; a missing step gives false.
            return stepRecord
                    .map(StepRecord::getStatus)
                    .map(s -> comparator.test(Stream.of(s)))
                    .orElse(false);
        }
    }


    @Override
    public Optional<ProcessStepStatus> getProcessStatus(ProcessRecord processRecord) {
        // Empty when the process has no steps; a step with no status map entry counts as ERROR, so
        // FINISHED plus one missing entry yields [FINISHED, ERROR] for consolidation.
        if (processRecord.getStepIds().isEmpty()) return Optional.empty();
        return this.getConsolidatedStatus(
                processRecord.getStepIds()
                        .stream()
                        .map(uuid -> Optional
                                .ofNullable(this.getStatusMap().get(uuid))
                                .map(ProcessStepStatus::valueOf)
                                .orElse(ProcessStepStatus.ERROR))
                        .collect(Collectors.toCollection(ArrayList::new)));
    }

    @Override
    public Optional<ProcessStepStatus> getStepStatus(StepRecord step) {
        // A parallel child reports the consolidated status of all its siblings; a missing parent
        // tuple or parent record throws NoProcessDataException.
        if (this.isParallelStep(step.getId())) {
            ParentTuple parentTuple = this.getParentTuple(step.getId()).orElseThrow(() -> new NoProcessDataException(String.format("No parent record for parallel step %s", step.getId())));

            StepRecord parentStepRecord = this
                    .getStepRecord(parentTuple.getParentId())
                    .orElseThrow(() -> new NoProcessDataException(String.format("No parent found for parallel step %s", parentTuple.getParentId())));

            return this.getConsolidatedStatus(parentStepRecord
                    .getParallelIds()
                    .stream()
                    .map(uuid -> ProcessStepStatus.valueOf(this.getStatusMap().get(uuid)))
                    .collect(Collectors.toCollection(ArrayList::new)));
        } else if (this.isSequentialStep(step.getId())) {
            // The sequential branch throws IllegalStateException, not NoProcessDataException, when
            // the parent tuple or parent record is missing.
            ParentTuple parentTuple = this.getParentTuple(step.getId()).orElseThrow(() -> new IllegalStateException(String.format("No parent record for sequential step %s", step.getId())));

            StepRecord parentStepRecord = this
                    .getStepRecord(parentTuple.getParentId())
                    .orElseThrow(() -> new IllegalStateException(String.format("No parent found for sequential step %s", parentTuple.getParentId())));

            return this.getConsolidatedStatus(parentStepRecord
                    .getSequentialIds()
                    .stream()
                    .map(uuid -> ProcessStepStatus.valueOf(this.getStatusMap().get(uuid)))
                    .collect(Collectors.toCollection(ArrayList::new)));
        } else {
            Optional<StepRecord> stepRecord = this.getStepRecord(step.getId());
            // A parent with parallel children is consolidated from those children; parallel
            // children are checked before sequential ones.
            if (stepRecord.isPresent() && !stepRecord.get().getParallelIds().isEmpty()) {
                return this.getConsolidatedStatus(
                        stepRecord
                                .get()
                                .getParallelIds()
                                .stream()
                                .map(this.getStatusMap()::get)
                                .map(ProcessStepStatus::valueOf)
                                .collect(Collectors.toCollection(ArrayList::new)));
            }
            if (stepRecord.isPresent() && !stepRecord.get().getSequentialIds().isEmpty()) {
                return this.getConsolidatedStatus(
                        stepRecord
                                .get()
                                .getSequentialIds()
                                .stream()
                                .map(this.getStatusMap()::get)
                                .map(ProcessStepStatus::valueOf)
                                .collect(Collectors.toCollection(ArrayList::new)));
            }
            // A step without children consolidates its own record status as a single-element list;
            // a missing record gives empty.
            return stepRecord.map(StepRecord::getStatus).flatMap(s -> this.getConsolidatedStatus(List.of(s)));
        }
    }

    @Override
    public Optional<StepRecord> getNewStepAfter(UUID stepId) {
        // For a sequential child, the first sibling in sequentialIds order whose status is NEW
        // wins; the search starts from the front of the list, not after stepId. Siblings A
        // FINISHED, B NEW, C NEW give B.
        if (this.isSequentialStep(stepId)) {
            ParentTuple parentTuple = this.getSequentialStepToParentStepMap().get(stepId);

            // A missing parent record gives an empty list, so the search falls through to the
            // process's top-level steps.
            List<UUID> stepIds = this
                    .getStepRecord(parentTuple.getParentId())
                    .map(StepRecord::getSequentialIds)
                    .orElse(List.of());

            // Every sibling id needs a status map entry, because ProcessStepStatus.valueOf reads
            // it directly.
            for (UUID currentId : stepIds) {
                if (ProcessStepStatus.valueOf(this.getStatusMap().get(currentId)) == ProcessStepStatus.NEW) {
                    return this.getStepRecord(currentId);
                }
            }
        }

        // The step must exist; its stored process id selects the process whose top-level steps are
        // searched next.
        StepRecord stepRecord = this.getStepRecord(stepId).orElseThrow(() -> new NoProcessDataException(String.format(NO_STEP_ERROR, stepId)));
        ProcessRecord processRecord = this.getProcessRecord(stepRecord.getProcessId()).orElseThrow(() -> new NoProcessDataException(String.format(NO_PROCESS_ERROR, stepRecord.getProcessId())));

        // This runs when no NEW sequential sibling is found, or for any non-sequential step; the
        // first NEW top-level step in list order is returned, so steps S1 FINISHED and S2 NEW give
        // S2.
        for (UUID currentId : processRecord.getStepIds()) {
            if (ProcessStepStatus.valueOf(this.getStatusMap().get(currentId)) == ProcessStepStatus.NEW) {
                return this.getStepRecord(currentId);
            }
        }

        // Empty when neither the siblings nor the process's top-level steps include a NEW one.
        return Optional.empty();
    }


}
