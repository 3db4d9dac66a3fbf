/*
 * Immutable value reporting how a subprocess ended, tied to its parent process by parentId, with a
 * success flag and final status next to its value and metadata.
 */
package io.taltenor.processing.event;

import com.fasterxml.jackson.databind.JsonNode;

import io.taltenor.processing.tracking.ProcessStepStatus;

import java.util.Map;
import java.util.UUID;

import lombok.Value;

/**
 * Published when a subprocess ends, well or not.
 */
@Value
public class SubprocessEndEvent implements Event {
    Type type = Type.SUBPROCESS_END;
    UUID processId;
    String processName;
    String description;
    UUID parentId;
    Map<String, Object> args;
    boolean success;
    ProcessStepStatus status;
    Object value;
    JsonNode metadata;
}
