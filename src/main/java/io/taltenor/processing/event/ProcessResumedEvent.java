package io.taltenor.processing.event;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.UUID;

import lombok.Value;

/**
 * Published when a paused process is resumed.
 */
@Value
public class ProcessResumedEvent implements Event {
    Type type = Type.RESUMED;
    UUID processId;
    String processName;
    String description;
    JsonNode metadata;
}
