package io.taltenor.processing;

import io.taltenor.processing.example.ExampleApplication;

import java.io.IOException;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

/**
 * Events sent to RabbitMQ without delay under the RabbitMQ executor, with the pause, resume and cancel events. Its own
 * application name keeps the step queue of the other contexts with a RabbitMQ executor apart.
 */
@SpringBootTest(classes = ExampleApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"processing.events.type=rabbit", "processing.executor.rabbit.event-initial-delay=0",
                "processing.executor.type=rabbit", "processing.tracker.type=redis", "spring.application.name=processing-events"})
class RabbitExecutorEventsTest extends RabbitEventsTest {

    @Autowired
    TestRestTemplate rest;

    @Test
    void receivesThePauseResumeAndCancelEventsAsJson() throws IOException {
        UUID resumed = handlerProcess.start("pause").getProcessId();
        UUID cancelled = handlerProcess.start("pause").getProcessId();
        receiveAll("START", "PAUSED");

        rest.postForEntity("/process/{id}/resume", null, Void.class, resumed);
        rest.postForEntity("/process/{id}/cancel", null, Void.class, cancelled);

        receiveAll("RESUMED", "CANCEL", "END");
    }
}
