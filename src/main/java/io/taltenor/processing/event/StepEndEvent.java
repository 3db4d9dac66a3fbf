/*
 * Immutable value for the end of one step, naming both the process and the step, with the process
 * arguments, a success flag and metadata.
 */
package io.taltenor.processing.event;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;
import java.util.UUID;

import lombok.Value;

/**
 * Published when a step ends, well or not.
 */
@Value
public class StepEndEvent implements Event {
    Type type = Type.STEP_END;
    UUID processId;
    String processName;
    String processDescription;
    UUID stepId;
    String stepName;
    String stepDescription;
    Map<String, Object> args;
    boolean success;
    JsonNode metadata;
}
