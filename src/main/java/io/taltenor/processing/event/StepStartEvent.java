/*
 * Immutable value for the start of one step, naming both the process and the step, with the
 * process arguments and metadata.
 */
package io.taltenor.processing.event;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;
import java.util.UUID;

import lombok.Value;

/**
 * Published when a step starts.
 */
@Value
public class StepStartEvent implements Event {
    Type type = Type.STEP_START;
    UUID processId;
    String processName;
    String processDescription;
    UUID stepId;
    String stepName;
    String stepDescription;
    Map<String, Object> args;
    JsonNode metadata;
}
