/*
 * Immutable value for a cancelled process; type is preset to CANCEL, so the generated constructor
 * takes only the id, name, description and metadata.
 */
package io.taltenor.processing.event;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.UUID;

import lombok.Value;

/**
 * Published when a process is cancelled.
 */
@Value
public class ProcessCancelledEvent implements Event {
    Type type = Type.CANCEL;
    UUID processId;
    String processName;
    String description;
    JsonNode metadata;
}
