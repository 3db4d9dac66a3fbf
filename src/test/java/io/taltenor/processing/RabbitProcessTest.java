/*
 * Runs the example processes on the RabbitMQ executor with the Redis tracker and Spring-published
 * events, so tests poll the tracker until a process reaches the status they expect. Results are
 * checked in several ways: through the tracker, through the Redisson client for raw keys and their
 * time to live, through the /process REST endpoints for resume and cancel, through the
 * ProcessEventLog for published events, and through the meter registry. The static SEEN lists of
 * the example processes are cleared before each test.
 */
package io.taltenor.processing;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import io.micrometer.core.instrument.MeterRegistry;
import io.taltenor.processing.event.Event;
import io.taltenor.processing.event.ProcessEndEvent;
import io.taltenor.processing.example.CollectionProcess;
import io.taltenor.processing.example.ExampleApplication;
import io.taltenor.processing.example.HandlerProcess;
import io.taltenor.processing.example.OrderProcess;
import io.taltenor.processing.example.ParentProcess;
import io.taltenor.processing.example.ProcessEventLog;
import io.taltenor.processing.tracking.ProcessStepStatus;
import io.taltenor.processing.tracking.ProcessTracker;
import io.taltenor.processing.tracking.StepRecord;

import java.time.Duration;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.redisson.api.RedissonClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

/**
 * The RabbitMQ executor on the Redis tracker, against this machine's RabbitMQ and Redis, publishing Spring events.
 */
@SpringBootTest(classes = ExampleApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"processing.executor.type=rabbit", "processing.tracker.type=redis", "processing.events.type=publishing"})
class RabbitProcessTest {

    @Autowired
    TestRestTemplate rest;
    @Autowired
    ProcessTracker tracker;
    @Autowired
    RedissonClient redisson;
    @Autowired
    OrderProcess orderProcess;
    @Autowired
    CollectionProcess collectionProcess;
    @Autowired
    ParentProcess parentProcess;
    @Autowired
    HandlerProcess handlerProcess;
    @Autowired
    ProcessEventLog eventLog;
    @Autowired
    MeterRegistry meterRegistry;

    @BeforeEach
    void clear() {
        ParentProcess.SEEN.clear();
        HandlerProcess.SEEN.clear();
    }

    // Polls for up to twenty seconds. An absent record counts as not yet reached, so a process
    // that is never stored fails on timeout.
    private void awaitStatus(UUID processId, ProcessStepStatus status) {
        await().atMost(Duration.ofSeconds(20)).until(() -> tracker.getProcessRecord(processId)
                .map(record -> record.getStatus() == status).orElse(false));
    }

    @Test
    void runsTheLaterStepsFromTheStepQueueAndKeepsTheRecordsInRedis() {
        // The later steps run from the step queue, so the test waits for FINISHED before reading
        // the records.
        UUID processId = orderProcess.start("R-1", 2).getProcessId();

        awaitStatus(processId, ProcessStepStatus.FINISHED);
        List<StepRecord> steps = tracker.getStepRecords(processId);
        // Each step's value builds on the previous one: the order id, then "reserved" with the
        // quantity 2, then "shipped".
        assertThat(steps).extracting(StepRecord::getValue).containsExactly("R-1", "R-1 reserved 2", "R-1 reserved 2 shipped");
        assertThat(steps.get(1).getDescription()).isEqualTo("Reserve 2 items");
        // Process keys are "pfw_process_" plus the process id, and step keys are "pfw_step_" plus
        // the step id. A count of 2 means both keys exist.
        assertThat(redisson.getKeys().countExists("pfw_process_" + processId, "pfw_step_" + steps.get(2).getId())).isEqualTo(2);
        // The REST view shows the status as a JSON field and includes the order's description
        // text.
        assertThat(rest.getForObject("/process/{id}", String.class, processId)).contains("\"status\":\"FINISHED\"", "Order R-1");
    }

    @Test
    void runsParallelAndSequentialItemsFromTheQueue() {
        UUID parallel = collectionProcess.start(List.of("a", "b", "c"), true, true).getProcessId();
        UUID sequential = collectionProcess.start(List.of("d", "e"), false, true).getProcessId();

        awaitStatus(parallel, ProcessStepStatus.FINISHED);
        awaitStatus(sequential, ProcessStepStatus.FINISHED);
        StepRecord each = tracker.getStepRecords(parallel).get(1);
        List<StepRecord> items = tracker.getStepRecord(each.getParallelIds().toArray(UUID[]::new));
        assertThat(items).extracting(StepRecord::getStatus).containsOnly(ProcessStepStatus.FINISHED).hasSize(3);
        // Each value carries its thread name, which shows that every parallel item ran on a
        // RabbitMQ listener container thread.
        assertThat(items).extracting(item -> (String) item.getValue())
                .allMatch(value -> value.contains("RabbitListenerEndpointContainer"));
        each = tracker.getStepRecords(sequential).get(1);
        assertThat(tracker.getStepRecord(each.getSequentialIds().toArray(UUID[]::new)))
                .extracting(StepRecord::getStatus).containsOnly(ProcessStepStatus.FINISHED).hasSize(2);
    }

    @Test
    void aSubprocessGoesOnWithItsResultAndItsFailureAndExceptionHandlersRun() {
        // The three runs go concurrently, so the parent's entries in SEEN are compared in any
        // order.
        UUID ok = parentProcess.start("ok").getProcessId();
        UUID failed = parentProcess.start("fail").getProcessId();
        UUID threw = parentProcess.start("throw").getProcessId();

        awaitStatus(ok, ProcessStepStatus.FINISHED);
        awaitStatus(failed, ProcessStepStatus.ERROR);
        awaitStatus(threw, ProcessStepStatus.ERROR);
        assertThat(ParentProcess.SEEN).containsExactlyInAnyOrder("after child of ok", "failed fail", "threw child threw");
        // For "throw", the child process linked from the parent's second step is itself in error.
        assertThat(tracker.isError(tracker.getStepRecords(threw).get(1).getSubprocessId())).isTrue();
    }

    @Test
    void aFailureHandlerThatRecoversLetsTheParentGoOnAndEndOnce() {
        // In mode "fail-recover" the child fails, yet the parent finishes and records both the
        // failure and its following step.
        UUID processId = parentProcess.start("fail-recover").getProcessId();

        awaitStatus(processId, ProcessStepStatus.FINISHED);
        assertThat(ParentProcess.SEEN).containsExactly("failed fail-recover", "after fail-recover");
        // The END event can arrive after the status change, so it is awaited first. Then exactly
        // one END, with status FINISHED, must exist for the process.
        await().atMost(Duration.ofSeconds(5)).until(() -> eventLog.getEvents().stream()
                .anyMatch(event -> event.getProcessId().equals(processId) && event.getType() == Event.Type.END));
        assertThat(eventLog.getEvents()).filteredOn(event -> event.getProcessId().equals(processId))
                .filteredOn(event -> event.getType() == Event.Type.END)
                .extracting(event -> ((ProcessEndEvent) event).getStatus()).containsExactly(ProcessStepStatus.FINISHED);
    }

    @Test
    void aCollectionItemHasTheStatusOfItsCollection() {
        // With ignoreFailures false, the "bad" item makes the whole collection fail in both modes.
        UUID parallel = collectionProcess.start(List.of("a", "bad"), true, false).getProcessId();
        UUID sequential = collectionProcess.start(List.of("d", "bad"), false, false).getProcessId();

        awaitStatus(parallel, ProcessStepStatus.ERROR);
        awaitStatus(sequential, ProcessStepStatus.ERROR);
        // The first item, "a" or "d", did not throw, yet it reports error because it takes the
        // status of its collection.
        assertThat(tracker.isError(tracker.getStepRecords(parallel).get(1).getParallelIds().getFirst())).isTrue();
        assertThat(tracker.isError(tracker.getStepRecords(sequential).get(1).getSequentialIds().getFirst())).isTrue();
    }

    @Test
    void aForcedCancelCancelsEveryItemOfACollection() {
        // Every item starts with "pause" and so pauses. The sequential collection awaits only its
        // first item.
        UUID parallel = collectionProcess.start(List.of("pause-1", "pause-2"), true, true).getProcessId();
        UUID sequential = collectionProcess.start(List.of("pause-3", "pause-4"), false, true).getProcessId();
        List<UUID> parallelItems = tracker.getStepRecords(parallel).get(1).getParallelIds();
        UUID sequentialItem = tracker.getStepRecords(sequential).get(1).getSequentialIds().getFirst();
        await().atMost(Duration.ofSeconds(20)).until(() -> tracker.getStepRecord(parallelItems.get(0), parallelItems.get(1),
                sequentialItem).stream().allMatch(item -> item.getStatus() == ProcessStepStatus.PAUSED));

        // The forceStop=true parameter requests a forced cancel, which must also cancel the paused
        // items.
        rest.postForEntity("/process/{id}/cancel?forceStop=true", null, Void.class, parallel);
        rest.postForEntity("/process/{id}/cancel?forceStop=true", null, Void.class, sequential);

        awaitStatus(parallel, ProcessStepStatus.CANCELED);
        awaitStatus(sequential, ProcessStepStatus.CANCELED);
        // isStatus hands the item's statuses to the predicate as a stream, and every one of them
        // must be CANCELED.
        assertThat(List.of(parallelItems.getFirst(), sequentialItem)).allMatch(item ->
                tracker.isStatus(item, statuses -> statuses.allMatch(ProcessStepStatus.CANCELED::equals)));
    }

    @Test
    void aPausedProcessResumesAndACancelledOneRunsItsCancellationHandler() {
        // The warning counter is read before the runs so the test can show that pausing and
        // cancelling add no warnings.
        double warnings = meterRegistry.counter("processfw.step.warning").count();
        UUID resumed = handlerProcess.start("pause").getProcessId();
        UUID cancelled = handlerProcess.start("pause").getProcessId();
        // In mode "cancel" the check step cancels itself, with no REST call.
        UUID cancelledByItsStep = handlerProcess.start("cancel").getProcessId();
        await().atMost(Duration.ofSeconds(20)).until(() -> tracker.isPaused(resumed) && tracker.isPaused(cancelled));

        rest.postForEntity("/process/{id}/resume", null, Void.class, resumed);
        // The message query parameter becomes the message of the cancelled step record, which is
        // checked below.
        rest.postForEntity("/process/{id}/cancel?message=stopped", null, Void.class, cancelled);

        awaitStatus(resumed, ProcessStepStatus.FINISHED);
        awaitStatus(cancelled, ProcessStepStatus.CANCELED);
        awaitStatus(cancelledByItsStep, ProcessStepStatus.CANCELED);
        assertThat(HandlerProcess.SEEN).contains("end pause", "cancellation handler pause", "cancellation handler cancel");
        assertThat(tracker.getStepRecords(cancelled).get(1).getMessage()).isEqualTo("stopped");
        // A cancel returned by the step stores its reason, the mode, as the step message.
        assertThat(tracker.getStepRecords(cancelledByItsStep).get(1).getMessage()).isEqualTo("cancel");
        assertThat(meterRegistry.counter("processfw.step.warning").count()).isEqualTo(warnings);
        assertThat(eventLog.getEvents()).filteredOn(event -> event.getProcessId().equals(cancelled))
                .extracting(Event::getType).contains(Event.Type.PAUSED, Event.Type.CANCEL);
        assertThat(eventLog.getEvents()).filteredOn(event -> event.getProcessId().equals(resumed))
                .extracting(Event::getType).contains(Event.Type.PAUSED, Event.Type.RESUMED, Event.Type.END);
    }

    @Test
    void aRetriedStepRunsAgainAfterItsDelayAndCancelWithoutForceLeavesItAlone() {
        long started = System.currentTimeMillis();
        // Mode "retry" asks for a retry after one second on the first check and succeeds on the
        // second.
        UUID processId = handlerProcess.start("retry").getProcessId();
        await().atMost(Duration.ofSeconds(20)).until(() -> HandlerProcess.SEEN.contains("check retry"));
        // A cancel without forceStop during the retry wait does not stop the process, which still
        // finishes.
        rest.postForEntity("/process/{id}/cancel", null, Void.class, processId);

        awaitStatus(processId, ProcessStepStatus.FINISHED);
        // check runs twice and then end runs. An elapsed time of at least 1000 ms shows that the
        // retry delay was kept.
        assertThat(HandlerProcess.SEEN).containsExactly("check retry", "check retry", "end retry");
        assertThat(System.currentTimeMillis() - started).isGreaterThanOrEqualTo(1000);
    }

    @Test
    void aStepThatThrowsWithoutHandlerEndsTheProcessAsErrorOnce() throws InterruptedException {
        UUID processId = handlerProcess.start("unhandled").getProcessId();

        awaitStatus(processId, ProcessStepStatus.ERROR);
        // The sleep leaves time for any repeated run of check to show up; SEEN must still hold a
        // single entry.
        Thread.sleep(3000);
        assertThat(HandlerProcess.SEEN).containsExactly("check unhandled");
    }

    @Test
    void keysLiveForTheTimeToLiveAndForTheFinishedTimeoutOnceFinished() {
        // One process stays paused and one finishes, so the two time-to-live rules can be
        // compared.
        UUID paused = handlerProcess.start("pause").getProcessId();
        UUID finished = orderProcess.start("R-2", 1).getProcessId();
        awaitStatus(finished, ProcessStepStatus.FINISHED);
        await().atMost(Duration.ofSeconds(20)).until(() -> tracker.isPaused(paused));

        // A process that has not finished is expected to keep just under 48 hours of life. A
        // finished process and its step keys are expected to drop to just under 12 hours.
        assertThat(redisson.getBucket("pfw_process_" + paused).remainTimeToLive()).isBetween(47 * 3600_000L, 48 * 3600_000L);
        assertThat(redisson.getBucket("pfw_process_" + finished).remainTimeToLive()).isBetween(11 * 3600_000L, 12 * 3600_000L);
        UUID stepId = tracker.getProcessRecord(finished).orElseThrow().getStepIds().getFirst();
        assertThat(redisson.getBucket("pfw_step_" + stepId).remainTimeToLive()).isBetween(11 * 3600_000L, 12 * 3600_000L);
    }
}
