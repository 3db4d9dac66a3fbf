package io.taltenor.processing.tracking;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The tracked state of a step of a process run, or of one item of a collection step.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class StepRecord {
    private UUID id;
    private UUID processId;
    private String methodName;
    private String stepName;
    private String descriptionExpression;
    private String description;
    private ProcessStepStatus status;
    private Map<String, Object> args;
    @Builder.Default
    private List<UUID> parallelIds = new ArrayList<>();
    @Builder.Default
    private List<UUID> sequentialIds = new ArrayList<>();
    private UUID subprocessId;
    private String message;
    private Object value;
    private Object data;
    private String failureHandlerMethod;
    private String exceptionHandlerMethod;
    private int retryCount;
    private Date started;
    private Date finished;

    /**
     * @return whether this is a collection step with parallel or sequential items
     */
    public boolean hasChildren() {
        return !parallelIds.isEmpty() || !sequentialIds.isEmpty();
    }

    /**
     * @return the ids of the parallel and sequential items of this step
     */
    public List<UUID> getChildIds() {
        List<UUID> childIds = new ArrayList<>(parallelIds);
        childIds.addAll(sequentialIds);
        return childIds;
    }
}
