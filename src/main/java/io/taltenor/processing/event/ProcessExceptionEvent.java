package io.taltenor.processing.event;

import com.fasterxml.jackson.databind.JsonNode;

import io.taltenor.processing.ProcessResult;

import java.util.Map;
import java.util.UUID;

import lombok.Value;

/**
 * Published when an exception handler of the process handled an exception thrown by a step.
 */
@Value
public class ProcessExceptionEvent implements Event {
    Type type = Type.EXCEPTION;
    UUID processId;
    String processName;
    String description;
    Map<String, Object> args;
    ProcessResult<?> result;
    Throwable throwable;
    JsonNode metadata;
}
