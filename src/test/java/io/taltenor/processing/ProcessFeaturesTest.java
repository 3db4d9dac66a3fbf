/*
 * Exercises the example processes on the default executor and the in-memory tracker of
 * ExampleApplication, reading results back through the injected ProcessTracker and ProcessPrinter.
 * Each test starts a process through its bean and then checks step records by position in the
 * tracker. The second record is the step that follows start. The static SEEN lists of
 * ParentProcess and HandlerProcess are shared by all tests, so they are emptied before each one.
 */
package io.taltenor.processing;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import io.taltenor.processing.example.CollectionProcess;
import io.taltenor.processing.example.ExampleApplication;
import io.taltenor.processing.example.HandlerProcess;
import io.taltenor.processing.example.ParentProcess;
import io.taltenor.processing.tracking.ProcessStepStatus;
import io.taltenor.processing.tracking.ProcessTracker;
import io.taltenor.processing.tracking.StepRecord;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * Collections, subprocesses, handlers and metadata on the default blocking executor and in-memory tracker.
 */
@SpringBootTest(classes = ExampleApplication.class)
class ProcessFeaturesTest {

    @Autowired
    CollectionProcess collectionProcess;
    @Autowired
    ParentProcess parentProcess;
    @Autowired
    HandlerProcess handlerProcess;
    @Autowired
    ProcessTracker tracker;

    /**
     * SEEN lists are static and outlive each test, so they are cleared to let the containsExactly
     * checks see only the current test's entries.
     */
    @BeforeEach
    void clear() {
        ParentProcess.SEEN.clear();
        HandlerProcess.SEEN.clear();
    }

    @Test
    void parallelItemsRunOnTheTaskExecutorAndAFailingItemLeavesAWarning() {
        // Items "a", "bad" and "c" run in parallel with ignoreFailures true, so the throwing "bad"
        // item is expected to end as WARNING while the process still ends FINISHED.
        ProcessResult<String> result = collectionProcess.start(List.of("a", "bad", "c"), true, true);

        assertThat(tracker.getProcessRecord(result.getProcessId()).orElseThrow().getStatus())
                .isEqualTo(ProcessStepStatus.FINISHED);
        // Record 1 is the each step: a parallel collection lists its item ids in parallelIds and
        // leaves sequentialIds empty.
        StepRecord each = tracker.getStepRecords(result.getProcessId()).get(1);
        assertThat(each.getSequentialIds()).isEmpty();
        // The items come back in the order of the ids passed, which is the order of the input
        // list, so the statuses line up with "a", "bad", "c".
        List<StepRecord> items = tracker.getStepRecord(each.getParallelIds().toArray(UUID[]::new));
        assertThat(items).extracting(StepRecord::getStatus)
                .containsExactly(ProcessStepStatus.FINISHED, ProcessStepStatus.WARNING, ProcessStepStatus.FINISHED);
        // Each item value ends with its thread name, and the "task-" prefix shows the item ran on
        // a task executor thread rather than on the caller's.
        assertThat((String) items.getFirst().getValue()).startsWith("a on task-");
        assertThat(new ProcessPrinter(tracker).toString(result.getProcessId())).contains("Parallel Step(3 steps): each");

        // Both "meet" items wait on the two-party barrier in CollectionProcess with a five-second
        // limit, so the run can only finish if the two items run at the same time.
        assertThat(collectionProcess.start(List.of("meet", "meet"), true, false).getState())
                .isEqualTo(ProcessStepStatus.FINISHED);
        // The caller is interrupted before the run. The run must report failure rather than throw,
        // and the interrupt flag must survive it. Thread.interrupted checks that flag and also
        // clears it, so later tests start uninterrupted.
        Thread.currentThread().interrupt();
        assertThat(collectionProcess.start(List.of("meet"), true, false).isFailed()).isTrue();
        assertThat(Thread.interrupted()).isTrue();
    }

    @Test
    void sequentialItemsAreListedAsSequentialAndAFailingItemFailsWithoutIgnoreFailures() {
        // Sequential items run on the calling thread, here main, and are listed in order under
        // sequentialIds.
        ProcessResult<String> result = collectionProcess.start(List.of("a", "b"), false, true);

        StepRecord each = tracker.getStepRecords(result.getProcessId()).get(1);
        assertThat(each.getParallelIds()).isEmpty();
        assertThat(tracker.getStepRecord(each.getSequentialIds().toArray(UUID[]::new)))
                .extracting(StepRecord::getValue).containsExactly("a on main", "b on main");
        assertThat(new ProcessPrinter(tracker).toString(result.getProcessId())).contains("Sequential Step(2 steps): each");

        // Without ignoreFailures, a sequential item's exception reaches the caller unchanged, with
        // the item string as its message.
        assertThatThrownBy(() -> collectionProcess.start(List.of("a", "bad"), false, false))
                .isInstanceOf(IllegalArgumentException.class).hasMessage("bad");
    }

    @Test
    void aSubprocessIsLinkedFromItsStepAndItsResultOrFailureReachesTheParent() {
        // For "ok" the child returns "child of ok" and its check passes, so the parent's following
        // step receives that value.
        ProcessResult<String> result = parentProcess.start("ok");

        assertThat(result.getState()).isEqualTo(ProcessStepStatus.FINISHED);
        assertThat(ParentProcess.SEEN).containsExactly("after child of ok");
        // The parent's second step record holds the child process id, and the child's record
        // carries the name given in @Process(name = "child").
        UUID subprocessId = tracker.getStepRecords(result.getProcessId()).get(1).getSubprocessId();
        assertThat(tracker.getProcessRecord(subprocessId).orElseThrow().getProcessorName()).isEqualTo("child");
        // The four-space indent shows that the printer nests the child process under the parent's
        // step.
        assertThat(new ProcessPrinter(tracker).toString(result.getProcessId())).contains("    Process: child - FINISHED");

        // For "fail" the child's check returns false, and that failure reaches the parent, whose
        // status becomes ERROR.
        ProcessResult<String> failed = parentProcess.start("fail");
        assertThat(failed.isFailed()).isTrue();
        assertThat(tracker.getProcessStatus(failed.getProcessId())).contains(ProcessStepStatus.ERROR);
    }

    @Test
    void anExceptionHandlerDecidesTheStepResultAndAnUnhandledExceptionReachesTheCaller() {
        // Mode handled makes check throw IllegalStateException. recover handles it by returning
        // true, so the step counts as done and end still runs.
        assertThat(handlerProcess.start("handled").getState()).isEqualTo(ProcessStepStatus.FINISHED);
        assertThat(HandlerProcess.SEEN).containsExactly("check handled", "recovered handled", "end handled");

        // UnsupportedOperationException matches no handler, and on the blocking executor start
        // rethrows it.
        assertThatThrownBy(() -> handlerProcess.start("unhandled"))
                .isInstanceOf(UnsupportedOperationException.class);
    }

    @Test
    void failureAndCancellationHandlersRunAndTheProcessEndsAsError() {
        // Mode fail returns a failed result and mode cancel returns a cancel result. Each run
        // calls only its own handler, and end runs for neither, as the SEEN check shows.
        ProcessResult<String> failed = handlerProcess.start("fail");
        ProcessResult<String> cancelled = handlerProcess.start("cancel");

        assertThat(HandlerProcess.SEEN).containsExactly(
                "check fail", "failure handler fail", "check cancel", "cancellation handler cancel");
        assertThat(List.of(failed, cancelled)).allMatch(ProcessResult::isFailed);
        // On this executor and tracker, a cancel returned by the step leaves the process record
        // with status ERROR.
        assertThat(tracker.getProcessRecord(cancelled.getProcessId()).orElseThrow().getStatus())
                .isEqualTo(ProcessStepStatus.ERROR);
        // The failed check step still stores its value, the mode.
        assertThat(tracker.getStepRecords(failed.getProcessId()).get(1).getValue()).isEqualTo("fail");
    }

    @Test
    void collectionItemsOfAStepThatIsNotStoredAreRefusedNamingThatStep() {
        // A random id names a step the tracker never stored, so creating parallel items under it
        // must fail with a message that holds that id.
        UUID stepId = UUID.randomUUID();

        assertThatThrownBy(() -> tracker.createParallelSteps(UUID.randomUUID(), stepId, null, List.of("a"), true))
                .hasMessageContaining(stepId.toString());
    }

    @Test
    void theMetadataReachesTheDescriptionExpression() {
        // The @Metadata method puts the mode into the metadata, and the description expression in
        // @Process reads it through #metadata.
        ProcessResult<String> result = handlerProcess.start("plain");

        assertThat(tracker.getProcessRecord(result.getProcessId()).orElseThrow().getDescription())
                .isEqualTo("Handlers in mode plain");
    }
}
