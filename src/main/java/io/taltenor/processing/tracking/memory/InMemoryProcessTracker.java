/*
 * Tracks processes and their steps in concurrent in-memory maps; the bean is active when
 * processing.tracker.type is memory or unset. startProcess builds a process record and its
 * top-level steps through ProcessInspector and registers each step in the steps, statuses and
 * stepToProcess maps. startStep, finishStep and failStep then write each step's status into the
 * statuses map and re-derive the process status from it through getConsolidatedStatus.
 * Subprocesses and parallel and sequential child steps are linked to their parents through
 * ParentTuple maps, which getParentTuple, isStatus and getStepStatus read. A scheduled task
 * removes finished processes past a configurable age, along with their entries in the other maps.
 */
package io.taltenor.processing.tracking.memory;

import com.fasterxml.jackson.databind.JsonNode;

import io.micrometer.tracing.Tracer;
import io.taltenor.processing.NoProcessDataException;
import io.taltenor.processing.Processor;
import io.taltenor.processing.evaluation.ExpressionEvaluator;
import io.taltenor.processing.tracking.ParentTuple;
import io.taltenor.processing.tracking.ProcessInspector;
import io.taltenor.processing.tracking.ProcessRecord;
import io.taltenor.processing.tracking.ProcessStepStatus;
import io.taltenor.processing.tracking.ProcessTracker;
import io.taltenor.processing.tracking.StepRecord;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.time.DurationFormatUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

import static java.lang.String.format;
import static java.util.Optional.ofNullable;

@Slf4j
@Deprecated
@ConditionalOnProperty(value = "processing.tracker.type", havingValue = "memory", matchIfMissing = true)
@Component
public class InMemoryProcessTracker implements ProcessTracker {

    private static final String NO_PROCESS_ERROR = "Unable to get stored process %s";
    private static final String NO_PROCESS_STEP_ERROR = "Unable to get stored process step %s";
    private static final String NO_STEP_SUBPROCESS_ERROR = "Step %s doesn't exist, subprocess start can't continue";
    private static final String NO_STEP_PARALLEL_STEP_ERROR = "Parallel step %s doesn't exist, process can't continue";

    /**
     * Process records keyed by process id, including subprocesses, since startSubprocess goes
     * through startProcess.
     */
    private final Map<UUID, ProcessRecord> processes = new ConcurrentHashMap<>();
    /**
     * Step records keyed by step id, holding top-level steps and the parallel and sequential child
     * steps.
     */
    private final Map<UUID, StepRecord> steps = new ConcurrentHashMap<>();
    /**
     * Maps each step id, child steps included, to its owning process id; cleanProcesses uses it to
     * find the steps of removed processes.
     */
    private final Map<UUID, UUID> stepToProcess = new ConcurrentHashMap<>();
    /**
     * Maps a subprocess id to a tuple of the parent process id and the parent step that started
     * it.
     */
    private final Map<UUID, ParentTuple> subprocessToParent = new ConcurrentHashMap<>();
    /**
     * Maps a parallel child step id to a tuple whose parent id is the parent step id (not the
     * process id) and whose step id is the child itself.
     */
    private final Map<UUID, ParentTuple> parallelStepToParent = new ConcurrentHashMap<>();
    private final Map<UUID, ParentTuple> sequentialStepToParent = new ConcurrentHashMap<>();
    /**
     * Per-step status, written alongside StepRecord.setStatus; getProcessStatus, isStatus for
     * parallel children, getStepStatus for child groups and getNewStepAfter read this map rather
     * than the records.
     */
    private final Map<UUID, ProcessStepStatus> statuses = new ConcurrentHashMap<>();


    private final Tracer tracer;
    private final ExpressionEvaluator expressionEvaluator;
    /**
     * Age in hours after which a finished process is dropped; it defaults to 6.
     */
    private final long deleteFinishedTimeout;

    @Autowired
    public InMemoryProcessTracker(Tracer tracer, ExpressionEvaluator expressionEvaluator,
                                  @Value("${processing.tracking.memory.finished_timeout_hours:6}")
                                          long deleteFinishedTimeout) {
        this.tracer = tracer;
        this.expressionEvaluator = expressionEvaluator;
        this.deleteFinishedTimeout = deleteFinishedTimeout;
    }

    // Drops finished processes older than the timeout together with their steps, statuses and parent links
    @Scheduled(fixedDelayString = "${processing.tracking.memory.scheduled_millis:900000}")
    public void cleanProcesses() {
        // With the default 6 hours and a run at 12:00, processes finished before 06:00 are
        // removed; processes with no finished date are never removed.
        Instant oldestAllowed = new Date().toInstant().minus(deleteFinishedTimeout, ChronoUnit.HOURS);
        Set<UUID> oldProcesses = processes.values().stream()
                .filter(processRecord -> processRecord.getFinished() != null
                        && processRecord.getFinished().toInstant().isBefore(oldestAllowed))
                .map(ProcessRecord::getId)
                .collect(Collectors.toSet());
        oldProcesses.forEach(processes::remove);
        // Child steps are found here too, because createParallelSteps and createSequentialSteps
        // register them in stepToProcess.
        Set<UUID> oldSteps = stepToProcess.entrySet().stream()
                .filter(entry -> oldProcesses.contains(entry.getValue()))
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());
        oldSteps.forEach(stepToProcess::remove);
        oldSteps.forEach(steps::remove);
        oldSteps.forEach(statuses::remove);
        // Subprocess links are dropped when their parent process is removed; the subprocess record
        // itself goes only when its own finished date passes the cutoff.
        Set<UUID> oldSubprocesses = subprocessToParent.entrySet().stream()
                .filter(entry -> oldProcesses.contains(entry.getValue().getParentId()))
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());
        oldSubprocesses.forEach(subprocessToParent::remove);
        // Sequential links are keyed by the child step id, so removing by the old step ids clears
        // them.
        oldSteps.forEach(sequentialStepToParent::remove);
        // Parallel links are removed by child id, found by matching the tuple's parent id against
        // each old step; since the key equals the tuple's step id, the map entry is the one
        // removed.
        oldSteps.forEach(oldStep -> {
            List<UUID> parallelSteps = parallelStepToParent.values().stream()
                    .filter(parentTuple -> oldStep.equals(parentTuple.getParentId()))
                    .map(ParentTuple::getStepId)
                    .collect(Collectors.toCollection(LinkedList::new));
            parallelSteps.forEach(parallelStepToParent::remove);
        });
    }


    @Override
    public UUID startProcess(Processor<?> processor, String step, Map<String, Object> arguments, JsonNode metadata) {
        // The record is created first so the step records can carry its id; the steps are appended
        // to getStepIds in the order returned, and getNewStepAfter relies on that order.
        ProcessInspector<?> processInspector = new ProcessInspector<>(processor);
        ProcessRecord processRecord = processInspector.createProcessRecord(tracer.currentSpan(), step, arguments);
        processes.put(processRecord.getId(), processRecord);
        List<StepRecord> stepRecords = processInspector.createStepRecords(processRecord.getId(), step);
        stepRecords.forEach(stepRecord -> {
            processRecord.getStepIds().add(stepRecord.getId());
            statuses.put(stepRecord.getId(), stepRecord.getStatus());
            steps.put(stepRecord.getId(), stepRecord);
            stepToProcess.put(stepRecord.getId(), processRecord.getId());
        });
        // The description is evaluated after the steps are registered, so the evaluator sees the
        // full record.
        String description = expressionEvaluator.evaluate(processRecord, arguments, metadata);
        // The started date is required later by updateProcessAfter to compute the duration.
        processRecord.setStarted(new Date());
        processRecord.setDescription(description);

        log.debug("Process [{}] - started", processRecord.getId());

        return processRecord.getId();
    }

    @Override
    public void finishProcess(UUID id) {
        ProcessRecord record = getProcessRecord(id).orElseThrow(() -> new NoProcessDataException("No process with id " + id));
        // The process status comes from the step statuses; FINISHED is used only when that yields
        // nothing, for example when the process has no top-level steps.
        ProcessStepStatus consolidatedStatus = getProcessStatus(record).orElse(ProcessStepStatus.FINISHED);

        updateProcessAfter(id, consolidatedStatus, null, "Process [{}] - finished in {}");
    }

    @Override
    public void failProcess(UUID id, Object payload) {
        // Always records ERROR, whatever the step statuses are; the payload is stored only when it
        // is non-null.
        updateProcessAfter(id, ProcessStepStatus.ERROR, payload, "Process [{}] - failed in {}");
    }

    private void updateProcessAfter(UUID id, ProcessStepStatus status, Object output, String logMessage) {
        ProcessRecord record = getProcessRecord(id).orElseThrow(() -> new NoProcessDataException(format("No process with id %s", id)));

        // Throws if the record was never started, since getStarted is null and the duration step
        // needs it.
        record.setFinished(new Date());
        record.setStatus(status);
        // A null output leaves any earlier payload in place.
        ofNullable(output).ifPresent(record::setPayload);
        Duration duration = Duration.between(record.getStarted().toInstant(), record.getFinished().toInstant());
        log.debug(logMessage, record.getId(), DurationFormatUtils.formatDurationHMS(duration.toMillis()));
    }

    @Override
    public UUID startSubprocess(UUID parentProcessId, UUID stepId, Processor<?> processor, String step, Map<String, Object> arguments, JsonNode metadata) {
        // The parent step is checked before the subprocess is started, so a missing step throws
        // before any new record exists; parentProcessId itself is not checked.
        StepRecord parentStepRecord = getStepRecord(stepId)
                .orElseThrow(() -> new NoProcessDataException(String.format(NO_STEP_SUBPROCESS_ERROR, stepId)));

        UUID subprocessId = startProcess(processor, step, arguments, metadata);
        subprocessToParent.put(subprocessId, new ParentTuple(parentProcessId, stepId));

        // Links the parent step to its child so callers can follow the step to the subprocess.
        parentStepRecord.setSubprocessId(subprocessId);

        return subprocessId;
    }


    @Override
    public ParentTuple failSubprocess(UUID subprocessId, Object output) {
        // finishProcess and failProcess throw if the id is unknown; the returned tuple is null
        // when the id was not started as a subprocess or cleanup removed the link.
        failProcess(subprocessId, output);

        return subprocessToParent.get(subprocessId);
    }

    @Override
    public ParentTuple finishSubprocess(UUID subprocessId) {
        finishProcess(subprocessId);

        return subprocessToParent.get(subprocessId);
    }

    @Override
    public boolean isSubprocess(UUID subprocessId) {
        return subprocessToParent.containsKey(subprocessId);
    }

    @Override
    public synchronized List<UUID> createParallelSteps(UUID processId, UUID stepId, Processor<?> processor, Collection<?> collection, boolean continueOnFailure) {
        ProcessInspector<?> processInspector = new ProcessInspector<>(processor);
        StepRecord currentStepRecord = ofNullable(steps.get(stepId)).orElseThrow(()
                -> new NoProcessDataException(String.format(NO_PROCESS_STEP_ERROR, stepId)));
        List<StepRecord> parallelSteps = processInspector.createCollectionSteps(processId, collection,
                currentStepRecord.getMethodName(), currentStepRecord.getStepName(), currentStepRecord.getDescription(),
                continueOnFailure);
        parallelSteps.forEach(stepRecord -> {
            currentStepRecord.getParallelIds().add(stepRecord.getId());
            statuses.put(stepRecord.getId(), stepRecord.getStatus());
            steps.put(stepRecord.getId(), stepRecord);
            stepToProcess.put(stepRecord.getId(), processId);
        });
        // The peek side effects run because collect consumes the whole stream.
        return parallelSteps.stream()
                .map(StepRecord::getId)
                .peek(newStepId -> {
                    stepToProcess.put(newStepId, processId);
                    // The tuple's parent is the parent step id; isStatus, getStepStatus and
                    // cleanProcesses all look up siblings through that id.
                    parallelStepToParent.put(newStepId, new ParentTuple(stepId, newStepId));
                })
                .collect(Collectors.toCollection(LinkedList::new));
    }

    @Override
    public boolean isParallelStep(UUID stepId) {
        return parallelStepToParent.containsKey(stepId);
    }

    @Override
    public synchronized List<UUID> createSequentialSteps(UUID processId, UUID stepId, Processor<?> processor, Collection<?> collection, boolean continueOnFailure) {
        ProcessInspector<?> processInspector = new ProcessInspector<>(processor);
        StepRecord currentStepRecord = ofNullable(steps.get(stepId)).orElseThrow(()
                -> new NoProcessDataException(String.format(NO_PROCESS_STEP_ERROR, stepId)));
        List<StepRecord> sequentialSteps = processInspector.createCollectionSteps(processId, collection,
                currentStepRecord.getMethodName(), currentStepRecord.getStepName(), currentStepRecord.getDescription(),
                continueOnFailure);
        sequentialSteps.forEach(stepRecord -> {
            currentStepRecord.getSequentialIds().add(stepRecord.getId());
            statuses.put(stepRecord.getId(), stepRecord.getStatus());
            steps.put(stepRecord.getId(), stepRecord);
            stepToProcess.put(stepRecord.getId(), processId);
        });
        return sequentialSteps.stream()
                .map(StepRecord::getId)
                .peek(newStepId -> {
                    stepToProcess.put(newStepId, processId);
                    sequentialStepToParent.put(newStepId, new ParentTuple(stepId, newStepId));
                })
                .collect(Collectors.toCollection(LinkedList::new));
    }

    private void updateAfterParallelStep(UUID stepId, ProcessStepStatus status, String message, Object value, Object data, String logMessage) {
        // The status is written before the lookups, so the statuses map changes even when the
        // parent tuple or record is missing and an exception follows.
        statuses.put(stepId, status);
        ParentTuple parentTuple = ofNullable(parallelStepToParent.get(stepId))
                .orElseThrow(() -> new NoProcessDataException(String.format(NO_STEP_PARALLEL_STEP_ERROR, stepId)));
        StepRecord stepRecord = getStepRecord(stepId).orElseThrow(() -> new NoProcessDataException(format(NO_PROCESS_STEP_ERROR, stepId)));
        // The process status is re-derived from its top-level steps only; the child's own status
        // affects it only through whatever getProcessStatus reads.
        getProcessStatus(stepRecord.getProcessId()).ifPresent(s -> getProcessRecord(stepRecord.getProcessId())
                .orElseThrow(() -> new NoProcessDataException(format(NO_PROCESS_STEP_ERROR, stepId)))
                .setStatus(s));
        stepRecord.setFinished(new Date());
        stepRecord.setMessage(message);
        stepRecord.setStatus(status);
        ofNullable(value).ifPresent(stepRecord::setValue);
        ofNullable(data).ifPresent(stepRecord::setData);

        // Needs startStep to have set the started date, otherwise getStarted is null here.
        Duration duration = Duration.between(stepRecord.getStarted().toInstant(), stepRecord.getFinished().toInstant());
        log.debug(logMessage, stepRecord.getProcessId(), format("%s - %s", parentTuple.getParentId(), stepRecord), DurationFormatUtils.formatDurationHMS(duration.toMillis()));
    }

    @Override
    public boolean isSequentialStep(UUID stepId) {
        return sequentialStepToParent.containsKey(stepId);
    }

    @Override
    public Optional<ParentTuple> getParentTuple(UUID id) {
        // Subprocess links are checked before parallel ones; sequential children are not covered
        // and yield an empty result.
        return ofNullable(subprocessToParent.get(id))
                .or(() -> ofNullable(parallelStepToParent.get(id)));
    }

    @Override
    public void startStep(UUID processId, UUID stepId, Map<String, Object> args, JsonNode metaData) {
        ProcessRecord record = getProcessRecord(processId).orElseThrow(() -> new NoProcessDataException(format(NO_PROCESS_ERROR, processId)));
        // The step status is set before the step record is looked up, so an unknown step id still
        // leaves a STARTED entry in statuses.
        statuses.put(stepId, ProcessStepStatus.STARTED);
        // Recomputed after the write above so the process status reflects the step that has just
        // started.
        getProcessStatus(record).ifPresent(record::setStatus);
        StepRecord stepRecord = ofNullable(steps.get(stepId)).orElseThrow(()
                -> new NoProcessDataException(String.format(NO_PROCESS_STEP_ERROR, stepId)));

        stepRecord.setStatus(ProcessStepStatus.STARTED);
        stepRecord.setStarted(new Date());

        log.debug("Process [{}] step [{}] - started", processId, stepId);
    }

    @Override
    public void finishStep(UUID stepId, Map<String, Object> arguments, String message, ProcessStepStatus status, JsonNode data, Object value) {
        // Parallel children go through updateAfterParallelStep; top-level and sequential child
        // steps go through updateStepAfter.
        if (isParallelStep(stepId)) {
            updateAfterParallelStep(stepId, status, message, value, data, "Process [{}] parallel step [{}] - finished in {}");
        } else {
            updateStepAfter(stepId, status, message, value, data, "Process [{}] step [{}] - finished in {}");
        }
    }

    @Override
    public void failStep(UUID stepId, Map<String, Object> arguments, String message, ProcessStepStatus status, JsonNode data, Object payload) {
        // The status comes from the caller and is not forced to ERROR, so a failed step is stored
        // with whatever status is passed.
        if (isParallelStep(stepId)) {
            updateAfterParallelStep(stepId, status, message, payload, data, "Process [{}] parallel step [{}] - failed in {}");
        } else {
            updateStepAfter(stepId, status, message, payload, data, "Process [{}] step [{}] - failed in {}");
        }
    }

    private void updateStepAfter(UUID stepId, ProcessStepStatus status, String message, Object value, Object data, String logMessage) {
        // Both lookups happen before any change, so a missing step or process leaves all the maps
        // untouched.
        StepRecord stepRecord = getStepRecord(stepId).orElseThrow(() -> new NoProcessDataException(format(NO_PROCESS_STEP_ERROR, stepId)));
        ProcessRecord record = getProcessRecord(stepRecord.getProcessId()).orElseThrow(() -> new NoProcessDataException(format(NO_PROCESS_STEP_ERROR, stepId)));
        // The map is written before consolidation so the process status includes this step's
        // result.
        statuses.put(stepId, status);
        getProcessStatus(record).ifPresent(record::setStatus);
        stepRecord.setStatus(status);
        stepRecord.setFinished(new Date());
        stepRecord.setMessage(message);
        // Null data or value keep any earlier values on the step record.
        ofNullable(data).ifPresent(stepRecord::setData);
        ofNullable(value).ifPresent(stepRecord::setValue);
        Duration duration = Duration.between(stepRecord.getStarted().toInstant(), stepRecord.getFinished().toInstant());
        log.debug(logMessage, stepRecord.getProcessId(), stepId, DurationFormatUtils.formatDurationHMS(duration.toMillis()));
    }

    @Override
    public Optional<ProcessRecord> getProcessRecord(UUID processId) {
        return ofNullable(processes.get(processId));
    }

    @Override
    public List<StepRecord> getStepRecords(UUID processId) {
        // Returns only top-level steps, in process order; an unknown process gives an empty list,
        // and ids no longer in steps give null elements.
        return getProcessRecord(processId)
                .map(process -> process.getStepIds().stream()
                        .map(steps::get)
                        .collect(Collectors.toCollection(LinkedList::new)))
                .orElse(new LinkedList<>());
    }

    @Override
    public Optional<StepRecord> getStepRecord(UUID stepId) {
        return ofNullable(steps.get(stepId));
    }

    @Override
    public List<StepRecord> getStepRecord(UUID... ids) {
        // Unknown ids give null elements rather than being skipped.
        return Arrays.stream(ids)
                .map(steps::get)
                .collect(Collectors.toCollection(LinkedList::new));
    }

    @Override
    public boolean isStatus(UUID id, Predicate<Stream<ProcessStepStatus>> comparator) {
        Optional<ProcessRecord> process = getProcessRecord(id);
        if (process.isPresent()) {
            // For a process, the comparator sees a single element: the consolidated status of its
            // top-level steps; a process with no steps gives false.
            return getProcessStatus(id).map(s -> comparator.test(Stream.of(s))).orElse(false);
        }
        if (isParallelStep(id)) {
            ParentTuple parentTuple = getParentTuple(id)
                    .orElseThrow(() -> new NoProcessDataException(String.format("No parent record for parallel step %s", id)));
            StepRecord parentStepRecord = getStepRecord(parentTuple.getParentId())
                    .orElseThrow(() -> new NoProcessDataException(String.format("No parent found for parallel step %s", parentTuple.getParentId())));
            // For a parallel child, the comparator sees the statuses of every sibling, itself
            // included. A check that all of them are FINISHED is true only once the whole group
            // has finished.
            Stream<ProcessStepStatus> stepStatuses = parentStepRecord.getParallelIds().stream().map(statuses::get);
            return comparator.test(stepStatuses);
        }
        // Any other id is judged by its record's own status field; an unknown id gives false.
        return getStepRecord(id)
                .map(StepRecord::getStatus)
                .map(s -> comparator.test(Stream.of(s)))
                .orElse(false);
    }

    @Override
    public Optional<ProcessStepStatus> getProcessStatus(ProcessRecord processRecord) {
        // Empty when there are no top-level steps, which makes finishProcess fall back to
        // FINISHED.
        if (processRecord.getStepIds().isEmpty()) return Optional.empty();
        return getConsolidatedStatus(processRecord.getStepIds().stream()
                .map(statuses::get)
                .collect(Collectors.toCollection(LinkedList::new)));
    }

    @Override
    public Optional<ProcessStepStatus> getStepStatus(StepRecord step) {
        // A parallel child reports the consolidated status of its sibling group rather than its
        // own.
        if (isParallelStep(step.getId())) {
            ParentTuple parentTuple = getParentTuple(step.getId())
                    .orElseThrow(() -> new NoProcessDataException(String.format("No parent record for parallel step %s", step.getId())));
            StepRecord parentStepRecord = getStepRecord(parentTuple.getParentId())
                    .orElseThrow(() -> new NoProcessDataException(String.format("No parent found for parallel step %s", parentTuple.getParentId())));
            return getConsolidatedStatus(parentStepRecord.getParallelIds().stream()
                    .map(statuses::get)
                    .collect(Collectors.toCollection(LinkedList::new)));
        }
        Optional<StepRecord> stepRecord = getStepRecord(step.getId());
        // A step that owns parallel children reports the consolidated status of those children;
        // sequential children are not considered here.
        if (stepRecord.isPresent() && !stepRecord.get().getParallelIds().isEmpty()) {
            return getConsolidatedStatus(stepRecord.get().getParallelIds().stream()
                    .map(statuses::get)
                    .collect(Collectors.toCollection(LinkedList::new)));
        }
        // Otherwise the record's own status goes through getConsolidatedStatus as a one-element
        // list; the record is fetched again by id, so a step not in the map gives empty.
        return stepRecord
                .map(StepRecord::getStatus)
                .flatMap(s -> getConsolidatedStatus(List.of(s)));
    }

    @Override
    public Optional<StepRecord> getNewStepAfter(UUID stepId) {
        // stepId serves only to find the process; the search always starts at the first top-level
        // step, not after stepId. With steps A FINISHED, B NEW and C NEW, B is returned whichever
        // of them is passed.
        StepRecord stepRecord = getStepRecord(stepId).orElseThrow(() -> new NoProcessDataException(format(NO_PROCESS_STEP_ERROR, stepId)));
        ProcessRecord processRecord = getProcessRecord(stepRecord.getProcessId()).orElseThrow(() -> new NoProcessDataException(format(NO_PROCESS_ERROR, stepRecord.getProcessId())));
        List<UUID> stepOrder = processRecord.getStepIds();
        for (int i = 0; i < stepOrder.size(); i++) {
            UUID currentId = processRecord.getStepIds().get(i);
            // Status is read from the statuses map, and only top-level steps are scanned; parallel
            // and sequential children are never returned.
            if (statuses.get(currentId) == ProcessStepStatus.NEW) {
                return getStepRecord(currentId);
            }
        }
        return Optional.empty();
    }


}
