/*
 * Checks that process events reach RabbitMQ as JSON when processing.events.type is rabbit. Before
 * each test a fresh, uniquely named queue is bound to ProcessingExchange with a routing key built
 * from the application name, and it is deleted afterwards. Tests start processes, then drain the
 * queue with receiveAll until every wanted event type has arrived.
 */
package io.taltenor.processing;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.taltenor.processing.example.ExampleApplication;
import io.taltenor.processing.example.HandlerProcess;
import io.taltenor.processing.example.ParentProcess;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.amqp.core.AmqpAdmin;
import org.springframework.amqp.core.Binding;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * Events sent to RabbitMQ with the default delay under the blocking executor: a queue bound to the processing exchange
 * with the event routing key receives them.
 */
@SpringBootTest(classes = ExampleApplication.class, properties = "processing.events.type=rabbit")
class RabbitEventsTest {

    @Autowired
    AmqpAdmin amqpAdmin;
    @Autowired
    RabbitTemplate rabbitTemplate;
    @Autowired
    ObjectMapper objectMapper;
    /**
     * The application name is part of the routing key, so a subclass that overrides
     * spring.application.name binds to its own key.
     */
    @Value("${spring.application.name}")
    String applicationName;
    @Autowired
    HandlerProcess handlerProcess;
    @Autowired
    ParentProcess parentProcess;

    Queue events;

    @BeforeEach
    void bindAQueue() {
        // The random suffix keeps the queues of separate runs apart. Durable, exclusive and
        // autoDelete are all false, so the queue stays until deleteTheQueue removes it.
        events = new Queue("processing-example.events." + UUID.randomUUID(), false, false, false);
        amqpAdmin.declareQueue(events);
        amqpAdmin.declareBinding(new Binding(events.getName(), Binding.DestinationType.QUEUE,
                "ProcessingExchange", "processing.v1.%s.events".formatted(applicationName), null));
    }

    @AfterEach
    void deleteTheQueue() {
        amqpAdmin.deleteQueue(events.getName());
    }

    /**
     * Receives events until every expected type came, each as JSON with its process name
     */
    void receiveAll(String... expectedTypes) throws IOException {
        // Types are gathered across messages, so events may arrive in any order, and repeated or
        // unlisted types are simply absorbed.
        Set<String> types = new HashSet<>();
        while (!types.containsAll(List.of(expectedTypes))) {
            // Waits up to ten seconds for each message. A null result means nothing came, which
            // fails the test and names the types seen so far.
            Message message = rabbitTemplate.receive(events.getName(), 10_000);
            assertThat(message).as("an event after %s", types).isNotNull();
            JsonNode event = objectMapper.readTree(message.getBody());
            assertThat(event.get("processName").asText()).isNotBlank();
            types.add(event.get("type").asText());
        }
    }

    @Test
    void receivesEachEventAsJson() throws IOException {
        // Together, the three runs cover a plain run with metadata, a subprocess and a handled
        // exception, which between them are expected to produce every type awaited below.
        handlerProcess.start("plain");
        parentProcess.start("ok");
        handlerProcess.start("handled");

        receiveAll("START", "STEP_START", "STEP_END", "METADATA_UPDATED", "END", "SUBPROCESS_START", "SUBPROCESS_END",
                "EXCEPTION");
    }
}
