/*
 * Example process whose start step passes the mode to check; check acts on the mode and, when it
 * succeeds, leads on to end. Each step and handler appends a line to the shared SEEN list for
 * tests to read, and check also stores its process id in lastProcessId. The metadata method puts
 * the mode into the process metadata, which the description expression of @Process reads.
 */
package io.taltenor.processing.example;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.taltenor.processing.ProcessResult;
import io.taltenor.processing.stereotypes.CancellationHandler;
import io.taltenor.processing.stereotypes.ExceptionHandler;
import io.taltenor.processing.stereotypes.FailureHandler;
import io.taltenor.processing.stereotypes.Metadata;
import io.taltenor.processing.stereotypes.Next;
import io.taltenor.processing.stereotypes.Process;
import io.taltenor.processing.stereotypes.ProcessId;
import io.taltenor.processing.stereotypes.Step;

import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Its check step does what its mode says: throw a handled or an unhandled exception, fail, cancel, pause or retry
 * once; its handlers record that they ran.
 */
@Process(name = "handlers", description = "{{ 'Handlers in mode ' + #metadata.get('mode').asText() }}")
public class HandlerProcess {

    /** What the handlers saw */
    public static final List<String> SEEN = new CopyOnWriteArrayList<>();
    /** The process id that the last check step got */
    public static volatile UUID lastProcessId;

    @Next("check")
    public ProcessResult<String> start(String mode) {
        return ProcessResult.value(mode).success();
    }

    @Next("end")
    @Step(updatesMetadata = true)
    public ProcessResult<String> check(String mode, @ProcessId UUID processId) {
        SEEN.add("check " + mode);
        lastProcessId = processId;
        return switch (mode) {
            case "handled" -> throw new IllegalStateException("handled");
            case "unhandled" -> throw new UnsupportedOperationException("unhandled");
            case "fail" -> ProcessResult.value(mode).fail();
            case "cancel" -> ProcessResult.cancel(mode);
            case "pause" -> ProcessResult.pause();
            // SEEN already holds this call's own entry, so the count is 1 on the first call,
            // giving a one-second retry, and 2 on the second call, giving success.
            case "retry" -> SEEN.stream().filter(("check " + mode)::equals).count() < 2
                    ? ProcessResult.retry(Duration.ofSeconds(1)) : ProcessResult.value(mode).success();
            default -> ProcessResult.value(mode).success();
        };
    }

    @Step
    public String end(String mode) {
        SEEN.add("end " + mode);
        return mode;
    }

    /**
     * Only IllegalStateException is handled here. Returning true makes the step succeed, so mode
     * "handled" goes on to end.
     */
    @ExceptionHandler(IllegalStateException.class)
    public boolean recover(RuntimeException exception, String mode) {
        SEEN.add("recovered " + exception.getMessage());
        return true;
    }

    @FailureHandler
    public void failed(String mode) {
        SEEN.add("failure handler " + mode);
    }

    @CancellationHandler
    public void cancelled(String mode) {
        SEEN.add("cancellation handler " + mode);
    }

    /**
     * Returns a JSON object with the mode under "mode", which the description expression reads
     * with #metadata.get('mode').
     */
    @Metadata
    public ObjectNode metadata(String mode) {
        return JsonNodeFactory.instance.objectNode().put("mode", mode);
    }
}
