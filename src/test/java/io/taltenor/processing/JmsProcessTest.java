/*
 * Runs the example processes with the JMS executor and the Redis tracker. Later steps run after
 * start has returned, so each test polls the tracker through awaitStatus, for up to 20 seconds.
 * The tests check that the order process completes with its final value, that a paused process
 * resumes through the REST endpoint, and that a retry is sent again without delay.
 */
package io.taltenor.processing;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import io.taltenor.processing.example.ExampleApplication;
import io.taltenor.processing.example.HandlerProcess;
import io.taltenor.processing.example.OrderProcess;
import io.taltenor.processing.tracking.ProcessStepStatus;
import io.taltenor.processing.tracking.ProcessTracker;
import io.taltenor.processing.tracking.StepRecord;

import java.time.Duration;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

/**
 * The JMS executor on the Redis tracker and Boot's embedded Artemis.
 */
@SpringBootTest(classes = ExampleApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"processing.executor.type=jms", "processing.tracker.type=redis"})
class JmsProcessTest {

    @Autowired
    TestRestTemplate rest;
    @Autowired
    ProcessTracker tracker;
    @Autowired
    OrderProcess orderProcess;
    @Autowired
    HandlerProcess handlerProcess;

    @BeforeEach
    void clear() {
        // SEEN is static and keeps entries across tests, so it is emptied first.
        HandlerProcess.SEEN.clear();
    }

    private void awaitStatus(UUID processId, ProcessStepStatus status) {
        // A record not yet written counts as not reaching the status, so polling goes on instead
        // of failing.
        await().atMost(Duration.ofSeconds(20)).until(() -> tracker.getProcessRecord(processId)
                .map(record -> record.getStatus() == status).orElse(false));
    }

    @Test
    void runsTheLaterStepsFromTheStepQueueAndResumesAPausedProcess() {
        // start returns once the first step is done. The later steps arrive through the queue.
        UUID order = orderProcess.start("J-1", 4).getProcessId();
        UUID paused = handlerProcess.start("pause").getProcessId();

        awaitStatus(order, ProcessStepStatus.FINISHED);
        assertThat(tracker.getStepRecords(order)).extracting(StepRecord::getValue).last().isEqualTo("J-1 reserved 4 shipped");
        awaitStatus(paused, ProcessStepStatus.PAUSED);
        // The POST to /process/{id}/resume sends the paused process on again. It must then reach
        // FINISHED.
        rest.postForEntity("/process/{id}/resume", null, Void.class, paused);
        awaitStatus(paused, ProcessStepStatus.FINISHED);
    }

    @Test
    void sendsARetryAtOnce() {
        long started = System.currentTimeMillis();
        UUID processId = handlerProcess.start("retry").getProcessId();

        awaitStatus(processId, ProcessStepStatus.FINISHED);
        // check runs twice, for the first try and for the retry, before end.
        assertThat(HandlerProcess.SEEN).containsExactly("check retry", "check retry", "end retry");
        // The whole run must take under a second, so the retry is sent without any waiting.
        assertThat(System.currentTimeMillis() - started).isLessThan(1000);
    }
}
