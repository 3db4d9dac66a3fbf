/*
 * Boots the example application and checks the blocking executor. A start call on the order
 * process runs its steps in @Next order within the call, and the tracker and ProcessPrinter then
 * show the final statuses. Small hosts, each scanning one test package with @EnableProcessing,
 * check which process shapes startup rejects and which it accepts. The last tests build
 * ProcessResult values directly and check that printing leaves the caller's stream usable.
 */
package io.taltenor.processing;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatCode;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.groups.Tuple.tuple;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import io.taltenor.processing.config.EnableProcessing;
import io.taltenor.processing.example.ExampleApplication;
import io.taltenor.processing.example.OrderProcess;
import io.taltenor.processing.tracking.ProcessStepStatus;
import io.taltenor.processing.tracking.ProcessTracker;
import io.taltenor.processing.tracking.StepRecord;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(classes = ExampleApplication.class)
class BlockingProcessTest {

    @Autowired
    OrderProcess orderProcess;
    @Autowired
    ProcessTracker tracker;

    @Test
    void runsTheStepsInNextOrderWithTheCallArgumentsAndThePreviousResult() {
        // The expected values trace the chain of results: start returns the order id "A-1",
        // Reserve's value adds " reserved 3" to it, and Ship's value adds " shipped" to that.
        ProcessResult<String> result = orderProcess.start("A-1", 3);

        assertThat(result.getState()).isEqualTo(ProcessStepStatus.FINISHED);
        assertThat(result.getValue()).isEqualTo("A-1");
        assertThat(tracker.getProcessStatus(result.getProcessId())).contains(ProcessStepStatus.FINISHED);
        // containsExactly also fixes the order the tracker lists the records in. Only the first
        // step's name, start, equals the method that was called.
        assertThat(tracker.getStepRecords(result.getProcessId()))
                .extracting(StepRecord::getStepName, StepRecord::getStatus, StepRecord::getValue)
                .containsExactly(
                        tuple("start", ProcessStepStatus.FINISHED, "A-1"),
                        tuple("Reserve", ProcessStepStatus.FINISHED, "A-1 reserved 3"),
                        tuple("Ship", ProcessStepStatus.FINISHED, "A-1 reserved 3 shipped"));
        // Text blocks always end their lines with \n, so those are swapped for the platform
        // separator before being compared with the printer's output.
        assertThat(new ProcessPrinter(tracker).toString(result.getProcessId())).isEqualTo("""
                Process: order - FINISHED
                  Step: start - FINISHED
                  Step: Reserve - FINISHED
                  Step: Ship - FINISHED
                """.replace("\n", System.lineSeparator()));
    }

    @Test
    void aStepReturningAFailedResultEndsTheProcessAsError() {
        // A quantity of 0 makes a step return a failed result; start still returns normally, and
        // only the result and the stored record show the failure.
        ProcessResult<String> result = orderProcess.start("A-2", 0);

        assertThat(result.isFailed()).isTrue();
        assertThat(tracker.getProcessRecord(result.getProcessId()).orElseThrow().getStatus())
                .isEqualTo(ProcessStepStatus.ERROR);
    }

    @Test
    void startupStopsOnANextStepThatDoesNotExistOrAMissingParameter() {
        // Each host boots a whole context, so the validation error may be wrapped.
        // hasStackTraceContaining also searches the causes.
        assertThatThrownBy(() -> start(MissingNextHost.class))
                .hasStackTraceContaining("has a next step of 'nowhere' which doesn't exist");
        assertThatThrownBy(() -> start(MissingParameterHost.class))
                .hasStackTraceContaining("step 'next' (next) - missing parameters: count");
    }

    @Test
    void startupAcceptsAProcessWithTwoLastSteps() {
        // Two steps with no next step must not be rejected by the same startup checks.
        assertThatCode(() -> start(TwoEndsHost.class)).doesNotThrowAnyException();
    }

    @Test
    void printingToTheCallersStreamLeavesItOpen() {
        UUID processId = orderProcess.start("A-3", 1).getProcessId();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Autoflush and UTF-8 make each print land in the byte buffer at once, in a charset the
        // assertion decodes the same way.
        PrintStream out = new PrintStream(bytes, true, StandardCharsets.UTF_8);

        new ProcessPrinter(tracker).print(processId, out);
        // A closed PrintStream drops later writes and sets its error flag, so this line and
        // checkError detect a print that closed the stream.
        out.println("after");

        assertThat(out.checkError()).isFalse();
        assertThat(bytes.toString(StandardCharsets.UTF_8)).startsWith("Process: order - FINISHED")
                .endsWith("after" + System.lineSeparator());
    }

    @Test
    void aResultKeepsWhatWasSetBeforeItsValue() {
        JsonNode data = JsonNodeFactory.instance.objectNode().put("items", 3);

        // Data is set before the value, and success() must still carry both.
        ProcessResult<String> result = ProcessResult.<String>data(data).value("A-4").success();

        assertThat(result.getData()).isEqualTo(data);
        assertThat(result.getValue()).isEqualTo("A-4");
    }

    @Test
    void aSubprocessBuilderGivenAConverterConvertsWithIt() {
        // The last lambda converts the subprocess's result: executing the built subprocess turns
        // the value 1 into "converted 1".
        ProcessResult<String> converted = new ProcessResult.SubprocessBuilder<String>(
                () -> ProcessResult.value(1).success(), null, null,
                result -> ProcessResult.value("converted " + result.getValue()).success(), false)
                .build().getSubprocess().execute();

        assertThat(converted.getValue()).isEqualTo("converted 1");
    }

    private static void start(Class<?> host) {
        // A web application type of none keeps these hosts from starting a server. close() is
        // reached only when startup succeeds, since a failing run throws first.
        new SpringApplicationBuilder(host).properties("spring.main.web-application-type=none").run().close();
    }

    /**
     * Each host scans only its own package, so the one process under test is the only one its
     * context validates.
     */
    @EnableAutoConfiguration
    @EnableProcessing(basePackages = "io.taltenor.processing.broken.next")
    static class MissingNextHost {
    }

    @EnableAutoConfiguration
    @EnableProcessing(basePackages = "io.taltenor.processing.broken.parameter")
    static class MissingParameterHost {
    }

    @EnableAutoConfiguration
    @EnableProcessing(basePackages = "io.taltenor.processing.twoends")
    static class TwoEndsHost {
    }
}
