package io.taltenor.processing.executor;

import java.util.UUID;

import lombok.Value;

/**
 * message payload describing the next step of a distributed process
 */
@Value
public class DistributedProcessingStep {
    UUID processId;
    /**
     * Set from the sender's currentStepId and copied into Resumable.previousStepId.
     */
    UUID previousStepId;
    UUID nextStepId;
}
