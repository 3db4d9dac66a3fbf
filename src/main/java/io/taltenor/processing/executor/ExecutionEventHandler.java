/*
 * Turns process lifecycle moments (start and end of processes, subprocesses and steps, metadata
 * changes, pause, resume and cancel) into events handed to EventService. Each method first looks
 * up the tracker's records by id. If a record is missing, nothing is published and no error is
 * raised. Descriptions on the events are built by ExpressionEvaluator from the record, the args
 * and the metadata. Metadata changes in a subprocess are passed up to the parent's step by
 * updateStep, which calls itself for each further level of nesting.
 */
package io.taltenor.processing.executor;

import com.fasterxml.jackson.databind.JsonNode;

import io.taltenor.processing.Processor;
import io.taltenor.processing.ProcessorRegistry;
import io.taltenor.processing.evaluation.ExpressionEvaluator;
import io.taltenor.processing.event.EventService;
import io.taltenor.processing.event.MetadataUpdatedEvent;
import io.taltenor.processing.event.ProcessCancelledEvent;
import io.taltenor.processing.event.ProcessEndEvent;
import io.taltenor.processing.event.ProcessPausedEvent;
import io.taltenor.processing.event.ProcessResumedEvent;
import io.taltenor.processing.event.ProcessStartEvent;
import io.taltenor.processing.event.StepEndEvent;
import io.taltenor.processing.event.StepStartEvent;
import io.taltenor.processing.event.SubprocessEndEvent;
import io.taltenor.processing.event.SubprocessStartEvent;
import io.taltenor.processing.tracking.ProcessStepStatus;
import io.taltenor.processing.tracking.ProcessTracker;

import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * ExecutionEventHandler class will process tasks after a process, subprocess or process step is about to start or end, by throwing an event
 * {@link io.taltenor.processing.event}
 */
@Slf4j
@Service
public class ExecutionEventHandler {
    /**
     * The two placeholders take the processor name and the step name. The callers append " (1)" or
     * " (2)" so the log shows which method could not find the step.
     */
    private static final String NO_STEP_NAMED_ERROR = "Process [{}] has no step named {}";
    /**
     * pauseProcess, resumeProcess and cancelProcess reach the service through this getter, while
     * the other methods use the field directly.
     */
    @Getter
    private final EventService eventService;
    @Getter
    private final ProcessTracker tracker;
    private final ProcessorRegistry processorRegistry;
    private final ExpressionEvaluator expressionEvaluator;

    @Autowired
    public ExecutionEventHandler(EventService eventService, ProcessorRegistry processorRegistry, ProcessTracker tracker, ExpressionEvaluator expressionEvaluator) {

        this.eventService = eventService;
        this.processorRegistry = processorRegistry;
        this.tracker = tracker;
        this.expressionEvaluator = expressionEvaluator;
    }

    /**
     * start a given process throw an event {@link ProcessStartEvent} that is passed to {@link EventService#startProcess(ProcessStartEvent)}
     * the given process and evaluate the process.
     */
    public void startProcess(UUID processId, Map<String, Object> args, JsonNode metadata) {
        // An unknown processId leaves the lambda unrun, so the call silently does nothing.
        tracker.getProcessRecord(processId).ifPresent(processRecord -> {
            String description = expressionEvaluator.evaluate(processRecord, args, metadata);
            // The description is evaluated from the caller's args, not from the args stored on the
            // record.
            eventService.startProcess(new ProcessStartEvent(processId, processRecord.getProcessorName(), description, args, metadata));
        });
    }

    /**
     * start a subprocess throw an event {@link SubprocessStartEvent} that is passed to {@link EventService#startSubprocess(SubprocessStartEvent)}
     * and will evaluate the subprocess
     */
    public void startSubprocess(UUID subProcessId, UUID parentId, Map<String, Object> args, JsonNode metadata) {
        tracker.getProcessRecord(subProcessId).ifPresent(processRecord -> {
            String description = expressionEvaluator.evaluate(processRecord, args, metadata);
            eventService.startSubprocess(new SubprocessStartEvent(subProcessId, processRecord.getProcessorName(), description, parentId, args, metadata));
        });
    }

    /**
     * start a step of a given process throw an event {@link StepStartEvent}
     * that is passed to {@link EventService#startStep(StepStartEvent)}
     */
    public void startStep(UUID processId, UUID stepId, Map<String, Object> args, JsonNode metadata) {
        // Both the step record and the process record must exist. If either lookup is empty, no
        // StepStartEvent is sent.
        tracker.getStepRecord(stepId).ifPresent(stepRecord -> tracker.getProcessRecord(processId).ifPresent(processRecord -> {
            String stepDescription = expressionEvaluator.evaluate(processRecord, stepRecord, args, metadata);
            // The process description is copied from the record as stored, while the step
            // description is evaluated freshly for these args.
            eventService.startStep(new StepStartEvent(processId, processRecord.getProcessorName(), processRecord.getDescription(), stepId, stepRecord.getStepName(), stepDescription, args, metadata));
        }));

    }

    /**
     * end the step of a given process throw an event {@link StepEndEvent}
     * that is passed to {@link EventService#finishStep(StepEndEvent)}
     */
    public void finishStep(UUID processId, UUID stepId, Map<String, Object> args, boolean success, JsonNode metadata) {
        tracker.getStepRecord(stepId).ifPresent(stepRecord -> tracker.getProcessRecord(processId).ifPresent(processRecord -> {
            // The processor is resolved by the name stored on the process record, so that its step
            // definitions can be consulted.
            Processor<?> processor = processorRegistry.get(processRecord.getProcessorName());
            String stepDescription = expressionEvaluator.evaluate(processRecord, stepRecord, args, metadata);
            // Each available step is listed as stepName-methodName, joined with ", ", for example
            // "load-loadData, save-saveData".
            log.debug("Processor {} and step {}, available steps {}", processor.getName(), stepRecord.getMethodName(), processor.getSteps().stream().map(step -> step.getStepName() + "-" + step.getMethodName()).collect(Collectors.joining(", ")));

            // The step definition is matched by the method name on the step record, but the
            // warning reports the record's step name instead.
            processor.getStep(stepRecord.getMethodName()).ifPresentOrElse(step -> {
                // The process description is passed as null here, unlike in startStep.
                eventService.finishStep(new StepEndEvent(processId, processRecord.getProcessorName(), null, stepId, step.getStepName(), stepDescription, args, success, metadata));

                if (step.isUpdatesMetadata()) {
                    // The metadata carried by this event is not the caller's metadata. It is the
                    // processor's metadata handler's result for the args stored on the process
                    // record.
                    eventService.metadataUpdated(new MetadataUpdatedEvent(processId, processRecord.getProcessorName(), null, stepId, step.getStepName(), stepDescription, args, processor.executeMetadataHandler(processRecord.getArgs())));

                    // In a subprocess, the parent's step is then updated with the caller's
                    // metadata and null args, and updateStep keeps climbing through each ancestor.
                    if (tracker.isSubprocess(processId)) {
                        tracker.getParentTuple(processId).ifPresent(t -> updateStep(t.getStepId(), null, metadata));
                    }
                }

            }, () -> log.warn(NO_STEP_NAMED_ERROR + " (1)", processor.getName(), stepRecord.getStepName()));
        }));
    }

    /**
     * end the subprocess throw an event {@link SubprocessEndEvent} that is passed to
     * {@link EventService#finishSubprocess(SubprocessEndEvent)}
     */
    public <V> void finishSubprocess(UUID processId, UUID parentId, Map<String, Object> args, boolean success, ProcessStepStatus status, V value, JsonNode metadata) {
        tracker.getProcessRecord(processId).ifPresent(processRecord -> {
            String processDescription = expressionEvaluator.evaluate(processRecord, args, metadata);
            eventService.finishSubprocess(new SubprocessEndEvent(processId, processRecord.getProcessorName(), processDescription, parentId, args, success, status, value, metadata));
        });
    }

    /**
     * end the process throw an event {@link ProcessEndEvent} that is passed to
     * {@link EventService#finishProcess(ProcessEndEvent)}
     */
    public void finishProcess(UUID processId, boolean success, ProcessStepStatus status, Object payload, JsonNode metadata) {
        tracker.getProcessRecord(processId).ifPresent(processRecord -> {
            // There is no args parameter, so both the description and the event use the args
            // stored on the process record.
            String processDescription = expressionEvaluator.evaluate(processRecord, processRecord.getArgs(), metadata);
            eventService.finishProcess(new ProcessEndEvent(processId, processRecord.getProcessorName(), processDescription, processRecord.getArgs(), success, status, payload, metadata));
        });
    }

    /**
     * update a given step of process throw an event {@link MetadataUpdatedEvent}
     * that is passed to {@link EventService#metadataUpdated(MetadataUpdatedEvent)}
     */
    public void updateStep(UUID stepId, Map<String, Object> args, JsonNode metadata) {
        // The owning process is found through the step record's processId, so callers only need
        // the step id.
        tracker.getStepRecord(stepId).ifPresent(stepRecord -> tracker.getProcessRecord(stepRecord.getProcessId()).ifPresent(processRecord -> {
            Processor<?> processor = processorRegistry.get(processRecord.getProcessorName());
            log.debug("Processor {} and step {}, available steps {}", processor.getName(), stepRecord.getMethodName(), processor.getSteps().stream().map(step -> step.getStepName() + "-" + step.getMethodName()).collect(Collectors.joining(", ")));

            processor.getStep(stepRecord.getMethodName()).ifPresentOrElse(step -> {
                // When the matched step is not flagged as updating metadata, nothing is published
                // and the upward propagation stops at this level.
                if (step.isUpdatesMetadata()) {
                    String processDescription = expressionEvaluator.evaluate(processRecord, processRecord.getArgs(), metadata);
                    String stepDescription = expressionEvaluator.evaluate(processRecord, stepRecord, args, metadata);
                    // Unlike finishStep, this event carries the caller's metadata unchanged.
                    eventService.metadataUpdated(new MetadataUpdatedEvent(stepRecord.getProcessId(), processor.getName(), processDescription, stepId, step.getStepName(), stepDescription, args, metadata));

                    if (tracker.isSubprocess(stepRecord.getProcessId())) {
                        // The recursion ends when the process is not a subprocess, when its parent
                        // tuple or records are missing, or when the parent's step does not update
                        // metadata. For example, a step in a grandchild updates the child's step,
                        // which then updates the top process's step.
                        tracker.getParentTuple(stepRecord.getProcessId()).ifPresent(t -> updateStep(t.getStepId(), null, metadata));
                    }
                }
            }, () -> log.warn(NO_STEP_NAMED_ERROR + " (2)", processor.getName(), stepRecord.getStepName()));
        }));
    }

    /**
     * pause a process throw an event {@link ProcessPausedEvent}
     * that is passed to {@link EventService#pauseProcess(ProcessPausedEvent)}
     */
    public void pauseProcess(UUID processId, JsonNode metadata) {
        tracker.getProcessRecord(processId).ifPresent(processRecord -> {
            // Pause, resume and cancel evaluate the description with an empty args map, because no
            // args are supplied.
            String description = expressionEvaluator.evaluate(processRecord, Map.of(), metadata);
            getEventService().pauseProcess(new ProcessPausedEvent(processId, processRecord.getProcessorName(), description, metadata));
        });
    }

    /**
     * resume a process throw an event {@link ProcessResumedEvent}
     * that is passed to {@link EventService#resumeProcess(ProcessResumedEvent)}
     */
    public void resumeProcess(UUID processId, JsonNode metadata) {
        tracker.getProcessRecord(processId).ifPresent(processRecord -> {
            String description = expressionEvaluator.evaluate(processRecord, Map.of(), metadata);
            getEventService().resumeProcess(new ProcessResumedEvent(processId, processRecord.getProcessorName(), description, metadata));
        });
    }

    /**
     * cancel a process throw an event {@link ProcessCancelledEvent}
     * that is passed to {@link EventService#cancelProcess(ProcessCancelledEvent)}
     */
    public void cancelProcess(UUID processId, JsonNode metadata) {
        tracker.getProcessRecord(processId).ifPresent(processRecord -> {
            String description = expressionEvaluator.evaluate(processRecord, Map.of(), metadata);
            getEventService().cancelProcess(new ProcessCancelledEvent(processId, processRecord.getProcessorName(), description, metadata));
        });
    }
}
