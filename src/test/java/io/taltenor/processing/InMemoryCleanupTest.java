package io.taltenor.processing;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import io.taltenor.processing.example.ExampleApplication;
import io.taltenor.processing.example.HandlerProcess;
import io.taltenor.processing.example.OrderProcess;

import java.util.UUID;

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

    @Test
    void dropsFinishedProcessesAndKeepsUnfinishedOnes() throws InterruptedException {
        UUID finished = orderProcess.start("C-1", 1).getProcessId();
        assertThatThrownBy(() -> handlerProcess.start("unhandled")).isInstanceOf(UnsupportedOperationException.class);
        UUID unfinished = HandlerProcess.lastProcessId;

        Thread.sleep(1000);

        assertThat(rest.getForEntity("/process/{id}", String.class, finished).getStatusCode().isError()).isTrue();
        assertThat(rest.getForEntity("/process/{id}", String.class, unfinished).getStatusCode().is2xxSuccessful()).isTrue();
    }
}
