package io.taltenor.processing.tracking;

import io.micrometer.tracing.Span;
import io.taltenor.processing.Processor;
import io.taltenor.processing.ProcessorStep;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

/**
 * Builds the records of a new process run from the steps of its processor.
 * @param <T> the process bean type
 */
@Slf4j
public class ProcessInspector<T> {

    private final Processor<T> processor;

    public ProcessInspector(Processor<T> processor) {
        this.processor = processor;
    }

    /**
     * @param span the caller's current span, if any
     * @param stepName the method name of the start step
     * @param args the arguments of the start step
     * @return a new process record without steps
     */
    public ProcessRecord createProcessRecord(Span span, String stepName, Map<String, Object> args) {
        log.trace("Process '{}' - creating record starting at {} (span {})", processor.getName(), stepName, span);
        return ProcessRecord.builder()
                .id(UUID.randomUUID())
                .processorName(processor.getName())
                .status(ProcessStepStatus.NEW)
                .descriptionExpression(processor.getDescription())
                .args(new HashMap<>(Optional.ofNullable(args).orElse(Map.of())))
                .stepIds(new ArrayList<>())
                .build();
    }

    /**
     * @param processId the process id
     * @param stepName the method name of the start step
     * @return the records of the start step and of each step reached from it through @Next, in that order
     */
    public List<StepRecord> createStepRecords(UUID processId, String stepName) {
        List<StepRecord> stepRecords = new ArrayList<>();
        Optional<ProcessorStep> step = processor.getStep(stepName);
        while (step.isPresent()) {
            ProcessorStep current = step.get();
            stepRecords.add(createStepRecord(processId, current.getMethodName(), current.getStepName(),
                    current.getDescription(), new HashMap<>()));
            step = Optional.ofNullable(current.getNext()).flatMap(processor::getStep);
        }
        return stepRecords;
    }

    /**
     * @return one record of the given step per item, its args holding the item and whether failures are ignored
     */
    public List<StepRecord> createCollectionSteps(UUID processId, Collection<?> items, String methodName, String stepName,
                                                  String description, boolean ignoreFailures) {
        return items.stream()
                .map(item -> {
                    Map<String, Object> args = new HashMap<>();
                    args.put("__collection_arg__", item);
                    args.put("__ignore_failures__", ignoreFailures);
                    return createStepRecord(processId, methodName, stepName, description, args);
                })
                .collect(Collectors.toCollection(ArrayList::new));
    }

    private StepRecord createStepRecord(UUID processId, String methodName, String stepName, String description,
                                        Map<String, Object> args) {
        return StepRecord.builder()
                .id(UUID.randomUUID())
                .processId(processId)
                .methodName(methodName)
                .stepName(stepName)
                .descriptionExpression(description)
                .description(description)
                .status(ProcessStepStatus.NEW)
                .args(args)
                .build();
    }
}
