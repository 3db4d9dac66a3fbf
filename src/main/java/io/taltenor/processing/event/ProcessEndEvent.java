/*
 * Immutable value reporting how a process ended: a success flag and a final status are kept as
 * separate fields, next to the payload, the arguments and the metadata.
 */
package io.taltenor.processing.event;

import com.fasterxml.jackson.databind.JsonNode;

import io.taltenor.processing.tracking.ProcessStepStatus;

import java.util.Map;
import java.util.UUID;

import lombok.Value;

/**
 * Published when a process ends, well or not.
 */
@Value
public class ProcessEndEvent implements Event {
    Type type = Type.END;
    UUID processId;
    String processName;
    String description;
    Map<String, Object> args;
    boolean success;
    ProcessStepStatus status;
    Object payload;
    JsonNode metadata;
}
