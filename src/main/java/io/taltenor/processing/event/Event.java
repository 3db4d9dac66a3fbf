/*
 * Common contract for framework events: each carries one Type value, the id and name of its
 * process, and the process metadata as JSON.
 */
package io.taltenor.processing.event;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.UUID;

/**
 * An event published by the processing framework.
 */
public interface Event {

    enum Type {
        START,
        END,
        CANCEL,
        PAUSED,
        RESUMED,
        STEP_START,
        STEP_END,
        SUBPROCESS_START,
        SUBPROCESS_END,
        EXCEPTION,
        METADATA_UPDATED;
    }
    Type getType();
    UUID getProcessId();
    String getProcessName();
    JsonNode getMetadata();
}
