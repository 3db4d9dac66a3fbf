/*
 * Immutable value for a process start, carrying its id, name, description, start arguments and
 * metadata; type is preset and left out of the generated constructor.
 */
package io.taltenor.processing.event;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;
import java.util.UUID;

import lombok.Value;

/**
 * Published when a process starts.
 */
@Value
public class ProcessStartEvent implements Event {
    Type type = Type.START;
    UUID processId;
    String processName;
    String description;
    Map<String, Object> args;
    JsonNode metadata;
}
