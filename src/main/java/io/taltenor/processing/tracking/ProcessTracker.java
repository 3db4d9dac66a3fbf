/*
 * Declares the contract for tracking processes, subprocesses and their steps by UUID, including
 * starting, finishing and failing each one and reading back its records and status. Status checks
 * all go through isStatus, which hands a stream of ProcessStepStatus values to a predicate. Some
 * defaults require every status to be successful, and others need just one matching value.
 * Record-based lookups resolve an id to a ProcessRecord or StepRecord first and then delegate to
 * the record overload. getConsolidatedStatus folds a list of step statuses into one status using a
 * fixed priority order.
 */
package io.taltenor.processing.tracking;

import static io.taltenor.processing.tracking.ProcessStepStatus.CANCELED;
import static io.taltenor.processing.tracking.ProcessStepStatus.ERROR;
import static io.taltenor.processing.tracking.ProcessStepStatus.FINISHED;
import static io.taltenor.processing.tracking.ProcessStepStatus.NEW;
import static io.taltenor.processing.tracking.ProcessStepStatus.PAUSED;
import static io.taltenor.processing.tracking.ProcessStepStatus.STARTED;
import static io.taltenor.processing.tracking.ProcessStepStatus.WARNING;

import com.fasterxml.jackson.databind.JsonNode;

import io.taltenor.processing.Processor;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.LoggerFactory;

public interface ProcessTracker {

	UUID startProcess(Processor<?> processor, String stepName, Map<String, Object> args, JsonNode metadata);
	void finishProcess(UUID processId);

	/**
	 * Delegates with a null payload, so implementations of the two-argument form must accept null.
	 */
	default void failProcess(UUID processId) {
	    failProcess(processId, null);
    }
	void failProcess(UUID processId, Object payload);

	UUID startSubprocess(UUID parentProcessId, UUID parentStepId, Processor<?> processor, String stepName, Map<String, Object> args, JsonNode metadata);
	ParentTuple finishSubprocess(UUID subprocessId);

	/**
	 * Same null-payload delegation, returning whatever ParentTuple the two-argument form yields.
	 */
	default ParentTuple failSubprocess(UUID subprocessId) {
	    return failSubprocess(subprocessId, null);
    }
	ParentTuple failSubprocess(UUID subprocessId, Object payload);

	boolean isSubprocess(UUID id);

	List<UUID> createParallelSteps(UUID processId, UUID stepId, Processor<?> processor, Collection<?> collection, boolean ignoreFailures);
	List<UUID> createSequentialSteps(UUID processId, UUID stepId, Processor<?> processor, Collection<?> collection, boolean ignoreFailures);

	boolean isParallelStep(UUID id);
	boolean isSequentialStep(UUID id);
    /**
     * The defaults below pass predicates that either apply allMatch over the successful set or
     * anyMatch on a single status.
     */
    boolean isStatus(UUID id, Predicate<Stream<ProcessStepStatus>> filter);

    default boolean isFinished(UUID id) {
	    // Requires every status in the stream to be in ProcessStepStatus.successful(), unlike the
	    // anyMatch checks below.
	    return isStatus(id, statuses -> statuses.allMatch(ProcessStepStatus.successful()::contains));
    }

    /**
     * A call with exactly one UUID binds to the single-argument overload above, not this one. If
     * no ids are given or no records are returned, allMatch on the empty stream yields true.
     */
    default boolean isFinished(UUID ...ids) {
        return getStepRecord(ids).stream()
            .map(StepRecord::getStatus)
            .allMatch(ProcessStepStatus.successful()::contains);
    }

    default boolean isCancelled(UUID id) {
        return isStatus(id, statuses -> statuses.anyMatch(ProcessStepStatus.CANCELED::equals));
    }

    default boolean isSkipped(UUID id) {
        return isStatus(id, statuses -> statuses.anyMatch(ProcessStepStatus.SKIPPED::equals));
    }

    default boolean isStarted(UUID id) {
        return isStatus(id, statuses -> statuses.anyMatch(ProcessStepStatus.STARTED::equals));
    }

    default boolean isError(UUID id) {
        return isStatus(id, statuses -> statuses.anyMatch(ProcessStepStatus.ERROR::equals));
    }

    default boolean isWarning(UUID id) {
        return isStatus(id, statuses -> statuses.anyMatch(ProcessStepStatus.WARNING::equals));
    }

    default boolean isPaused(UUID id) {
        return isStatus(id, statuses -> statuses.anyMatch(ProcessStepStatus.PAUSED::equals));
    }

    default Optional<ProcessStepStatus> getProcessStatus(UUID id) {
    	// Empty when no process record exists for the id; otherwise the status comes from the
    	// record overload.
    	return getProcessRecord(id).flatMap(this::getProcessStatus);
    }

    Optional<ProcessStepStatus> getProcessStatus(ProcessRecord processRecord);

    default Optional<ProcessStepStatus> getStepStatus(UUID id) {
    	// Mirrors getProcessStatus(UUID) but resolves a step record.
    	return getStepRecord(id).flatMap(this::getStepStatus);
    }

    Optional<ProcessStepStatus> getStepStatus(StepRecord stepRecord);
    Optional<ParentTuple> getParentTuple(UUID id);

    void startStep(UUID processId, UUID stepId, Map<String, Object> args, JsonNode metadata);
    void finishStep(UUID stepId, Map<String, Object> args,
                    String message, ProcessStepStatus status, JsonNode data,
                    Object value);
    void failStep(UUID stepId, Map<String, Object> args,
                  String message, ProcessStepStatus status, JsonNode data,
                  Object payload);

    Optional<ProcessRecord> getProcessRecord(UUID id);
    Optional<StepRecord> getStepRecord(UUID id);
    List<StepRecord> getStepRecord(UUID... stepIds);
    List<StepRecord> getStepRecords(UUID processId);
    Optional<StepRecord> getNewStepAfter(UUID stepId);

    /**
     * Checks run in priority order ERROR, CANCELED, PAUSED, all NEW, any STARTED or NEW, WARNING,
     * then all successful. For example, [FINISHED, ERROR] gives ERROR, and [FINISHED, NEW] gives
     * STARTED.
     */
    default Optional<ProcessStepStatus> getConsolidatedStatus(List<ProcessStepStatus> statuses) {
        if (statuses.stream().anyMatch(status -> status == ERROR)) {
            return Optional.of(ERROR);
        }
        if (statuses.stream().anyMatch(status -> status == CANCELED)) {
            return Optional.of(CANCELED);
        }
        if (statuses.stream().anyMatch(status -> status == PAUSED)) {
            return Optional.of(PAUSED);
        }
        // An empty list also returns NEW here, because allMatch on an empty stream is true. This
        // check must come before the next one so that an all-NEW list is not reported as STARTED.
        if(statuses.stream().allMatch(status -> status == NEW)) {
            return Optional.of(NEW);
        }
        if (statuses.stream().anyMatch(status -> status == STARTED || status == NEW)) {
            return Optional.of(STARTED);
        }
        if (statuses.stream().anyMatch(status -> status == WARNING)) {
            return Optional.of(WARNING);
        }
        // Reached only when none of ERROR, CANCELED, PAUSED, STARTED, NEW or WARNING is present.
        // Any remaining status outside successful() falls through to the warning.
        if(ProcessStepStatus.successful().containsAll(statuses)) {
            return Optional.of(FINISHED);
        }

        // Logs the status names joined by commas and returns empty rather than guessing a status.
        LoggerFactory.getLogger(ProcessTracker.class).warn("Could not find consolidated status for [{}]",
            statuses.stream().map(Enum::name).collect(Collectors.joining(",")));

        return Optional.empty();
    }

}
