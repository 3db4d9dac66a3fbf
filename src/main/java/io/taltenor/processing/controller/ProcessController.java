/*
 * Exposes HTTP endpoints under /process, answering in HAL JSON, to resume or cancel a process by
 * id and to read a process record together with its steps. Resume and cancel wrap the id, and for
 * cancel an optional message, in a Resumable and hand it to the ProcessExecutor, answering 202
 * Accepted without a body. The read path asks ProcessTracker for the process record, then for its
 * step records, re-fetching for each step the records its ids point to, and nests everything in
 * the data classes below for serialization. The controller is registered only when
 * processing.controller.enabled is true or unset.
 */
package io.taltenor.processing.controller;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonUnwrapped;

import io.taltenor.processing.executor.ProcessExecutor;
import io.taltenor.processing.executor.ProcessExecutor.Resumable;
import io.taltenor.processing.tracking.ProcessRecord;
import io.taltenor.processing.tracking.ProcessTracker;
import io.taltenor.processing.tracking.StepRecord;
import io.taltenor.processing.util.HalUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.hateoas.EntityModel;
import org.springframework.hateoas.MediaTypes;
import org.springframework.http.HttpStatus;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@ConditionalOnProperty(value = "processing.controller.enabled", havingValue = "true", matchIfMissing = true)
@RestController
@RequestMapping(path = "/process", produces = MediaTypes.HAL_JSON_VALUE)
public class ProcessController {

    private final ProcessExecutor processExecutor;
    private final ProcessTracker processTracker;

    @Autowired
    public ProcessController(ProcessExecutor processExecutor, ProcessTracker processTracker) {
        this.processExecutor = processExecutor;
        this.processTracker = processTracker;
    }

    @ResponseStatus(HttpStatus.ACCEPTED)
    @PostMapping("/{processId}/resume")
    public void resume(@PathVariable("processId") UUID processId) {
        log.debug("Resuming process {}", processId);
        this.processExecutor.resume(Resumable.builder().processId(processId).build());
    }

    /**
     * The message may be absent and is passed on as null; forceStop is false unless the query
     * parameter is given.
     */
    @ResponseStatus(HttpStatus.ACCEPTED)
    @PostMapping("{processId}/cancel")
    public void cancel(@PathVariable("processId") UUID processId,
                       @RequestParam(required = false) String message,
                       @RequestParam(required = false, defaultValue = "false") boolean forceStop) {
        log.debug("Canceling process {} with message {}", processId, message);
        this.processExecutor.cancel(Resumable.builder().processId(processId).message(message).build(), forceStop);
    }

    @GetMapping("/{processId}")
    public EntityModel<ProcessRecordData> getProcessRecord(@PathVariable UUID processId) {
        // An unknown process id raises IllegalArgumentException instead of producing an empty
        // model.
        return processTracker.getProcessRecord(processId)
                .map(processRecord -> {
                    // For each step, if its parallel ids are null or empty its sequential ids are
                    // used instead; the chosen id list becomes an array passed to getStepRecord in
                    // one call, and that result is stored as the step's parallelSteps list.
                    var stepRecords = this.processTracker.getStepRecords(processId)
                            .stream()
                            .map(stepRecord -> new StepRecordData(
                                    stepRecord,
                                    // go and get the most recent state of the step records
                                    CollectionUtils.isEmpty(stepRecord.getParallelIds()) ?
                                        this.processTracker.getStepRecord(stepRecord.getSequentialIds().toArray(new UUID[0])) :
                                        this.processTracker.getStepRecord(stepRecord.getParallelIds().toArray(new UUID[0]))))
                            .collect(Collectors.toCollection(ArrayList::new));
                    // The assembled data and this controller go to HalUtil.relink, whose
                    // EntityModel becomes the response body.
                    return HalUtil.relink(new ProcessRecordData(processRecord, stepRecords), this);
                })
                .orElseThrow(() -> new IllegalArgumentException("No process with id: " + processId));
    }

    @Getter
    @NoArgsConstructor
    protected static class ProcessRecordData {

        @JsonUnwrapped
        private ProcessRecord processRecord;

        @JsonProperty("steps")
        private List<StepRecordData> stepRecords;

        public ProcessRecordData(ProcessRecord processRecord, List<StepRecordData> stepRecords) {
            this.processRecord = processRecord;
            this.stepRecords = stepRecords;
        }

        /**
         * Reads the id from the wrapped process record rather than storing a separate copy.
         */
        public UUID getId() {
            return this.processRecord.getId();
        }

    }

    /**
     * Flattens a step record's properties into its JSON object and adds the re-fetched records
     * under "parallelSteps".
     */
    @Getter
    @NoArgsConstructor
    protected static class StepRecordData {

        @JsonUnwrapped
        private StepRecord stepRecord;

        @JsonProperty("parallelSteps")
        private List<StepRecord> parallelStepRecords;

        public StepRecordData(StepRecord stepRecord, List<StepRecord> parallelStepRecords) {
            this.stepRecord = stepRecord;
            this.parallelStepRecords = parallelStepRecords;
        }

        public UUID getId() {
            return this.stepRecord.getId();
        }

    }
}
