/*
 * Immutable value for a metadata update made by one step, naming the process and the step, with
 * the process arguments and the new metadata; type is preset, so the generated constructor omits
 * it.
 */
package io.taltenor.processing.event;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;
import java.util.UUID;

import lombok.Value;

/**
 * Published after a step that updates the process metadata.
 */
@Value
public class MetadataUpdatedEvent implements Event {
    Type type = Type.METADATA_UPDATED;
    UUID processId;
    String processName;
    String processDescription;
    UUID stepId;
    String stepName;
    String stepDescription;
    Map<String, Object> args;
    JsonNode metadata;
}
