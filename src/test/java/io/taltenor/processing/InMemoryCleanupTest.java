/*
 * With a finished timeout of 0 hours and a 200 ms schedule, the in-memory tracker's periodic
 * cleanup drops a finished process on its next pass. The first test checks that a finished process
 * disappears from the REST endpoint while one that threw stays, and that a sequential item is no
 * longer known afterwards. The second calls cleanProcesses in a loop on another thread while
 * collection runs start, and expects no exception.
 */
package io.taltenor.processing;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatCode;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import io.taltenor.processing.example.CollectionProcess;
import io.taltenor.processing.example.ExampleApplication;
import io.taltenor.processing.example.HandlerProcess;
import io.taltenor.processing.example.OrderProcess;
import io.taltenor.processing.tracking.memory.InMemoryProcessTracker;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

@SpringBootTest(classes = ExampleApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {
                "processing.tracking.memory.finished_timeout_hours=0",
                "processing.tracking.memory.scheduled_millis=200"
        })
class InMemoryCleanupTest {

    @Autowired
    TestRestTemplate rest;
    @Autowired
    OrderProcess orderProcess;
    @Autowired
    HandlerProcess handlerProcess;
    @Autowired
    CollectionProcess collectionProcess;
    @Autowired
    InMemoryProcessTracker tracker;

    @Test
    void dropsFinishedProcessesAndKeepsUnfinishedOnes() throws InterruptedException {
        UUID finished = orderProcess.start("C-1", 1).getProcessId();
        // In unhandled mode start throws instead of returning a result, so the process id comes
        // from the static lastProcessId. That process never reaches a finished status.
        assertThatThrownBy(() -> handlerProcess.start("unhandled")).isInstanceOf(UnsupportedOperationException.class);
        UUID unfinished = HandlerProcess.lastProcessId;
        UUID sequential = collectionProcess.start(List.of("a"), false, true).getProcessId();
        // Index 1 is the collection step; this takes the id of its first sequential item.
        UUID item = tracker.getStepRecords(sequential).get(1).getSequentialIds().getFirst();

        // One second spans several 200 ms cleanup passes.
        Thread.sleep(1000);

        assertThat(rest.getForEntity("/process/{id}", String.class, finished).getStatusCode().isError()).isTrue();
        assertThat(rest.getForEntity("/process/{id}", String.class, unfinished).getStatusCode().is2xxSuccessful()).isTrue();
        assertThat(tracker.isSequentialStep(item)).isFalse();
    }

    @Test
    void cleansUpWhileProcessesRun() {
        // Ten failing items over 200 runs leave 2000 listed items for cleanup to walk over while
        // new runs add more.
        List<String> failingItems = IntStream.range(0, 10).mapToObj(i -> "bad " + i).toList();
        for (int i = 0; i < 200; i++) {
            collectionProcess.start(failingItems, true, false); // stays unfinished, so its items stay listed
        }
        CompletableFuture<Void> cleaning = CompletableFuture.runAsync(() -> {
            for (int i = 0; i < 1000; i++) {
                tracker.cleanProcesses();
            }
        });
        // Starts stop once cleaning is done, and after at most 500 runs.
        for (int i = 0; i < 500 && !cleaning.isDone(); i++) {
            collectionProcess.start(List.of("a", "b", "c"), true, true);
        }

        // join rethrows anything thrown on the cleaning thread, wrapped in a CompletionException.
        assertThatCode(cleaning::join).doesNotThrowAnyException();
    }
}
