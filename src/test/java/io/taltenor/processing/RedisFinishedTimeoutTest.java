/*
 * Sets the Redis tracker's finished timeout to zero hours, so a process's keys are expected to
 * disappear once the process ends. The first test checks that the process record and every step
 * key vanish after an order finishes. The second test checks that the failing item of a sequential
 * collection still reaches ERROR even though its process record was already deleted.
 */
package io.taltenor.processing;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import io.taltenor.processing.example.CollectionProcess;
import io.taltenor.processing.example.ExampleApplication;
import io.taltenor.processing.example.OrderProcess;
import io.taltenor.processing.tracking.ProcessStepStatus;
import io.taltenor.processing.tracking.ProcessTracker;

import java.time.Duration;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.redisson.api.RedissonClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(classes = ExampleApplication.class, properties = {
        "processing.executor.type=rabbit",
        "processing.tracker.type=redis",
        "processing.tracking.redis.finished_timeout_hours=0",
        "spring.application.name=processing-timeout"
})
class RedisFinishedTimeoutTest {

    @Autowired
    ProcessTracker tracker;
    @Autowired
    RedissonClient redisson;
    @Autowired
    OrderProcess orderProcess;
    @Autowired
    CollectionProcess collectionProcess;

    @Test
    void aFinishedProcessKeysAreGoneWithAZeroFinishedTimeout() {
        UUID processId = orderProcess.start("T-1", 1).getProcessId();
        // Step ids are read right after start, while the record still exists, because they cannot
        // be looked up once it is deleted.
        List<UUID> stepIds = tracker.getProcessRecord(processId).orElseThrow().getStepIds();

        await().atMost(Duration.ofSeconds(20)).until(() -> tracker.getProcessRecord(processId).isEmpty());
        // Builds a "pfw_step_" key for each step id. A count of zero shows that the step keys went
        // with the process.
        assertThat(redisson.getKeys().countExists(stepIds.stream().map(id -> "pfw_step_" + id).toArray(String[]::new)))
                .isZero();
    }

    @Test
    void aFailedItemEndsAsErrorThoughItsProcessIsDeletedAtOnce() {
        UUID processId = collectionProcess.start(List.of("d", "bad"), false, false).getProcessId();
        // The item ids are taken before the process record is deleted; the last id belongs to the
        // "bad" item.
        List<UUID> items = tracker.getStepRecords(processId).get(1).getSequentialIds();

        await().atMost(Duration.ofSeconds(20)).until(() -> tracker.getProcessRecord(processId).isEmpty());
        // The item's own record outlives its process and must still turn to ERROR.
        await().atMost(Duration.ofSeconds(5)).until(() -> tracker.getStepRecord(items.getLast())
                .map(item -> item.getStatus() == ProcessStepStatus.ERROR).orElse(false));
    }
}
