package io.taltenor.processing.event;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.UUID;

import lombok.Value;

/**
 * Published when a step pauses its process.
 */
@Value
public class ProcessPausedEvent implements Event {
    Type type = Type.PAUSED;
    UUID processId;
    String processName;
    String description;
    JsonNode metadata;
}
