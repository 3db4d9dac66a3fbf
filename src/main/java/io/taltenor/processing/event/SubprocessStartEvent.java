/*
 * Immutable value for a subprocess started by a step; parentId names the parent process, and type
 * is preset, so the generated constructor omits it.
 */
package io.taltenor.processing.event;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;
import java.util.UUID;

import lombok.Value;

/**
 * Published when a step starts a subprocess.
 */
@Value
public class SubprocessStartEvent implements Event {
    Type type = Type.SUBPROCESS_START;
    UUID processId;
    String processName;
    String description;
    UUID parentId;
    Map<String, Object> args;
    JsonNode metadata;
}
