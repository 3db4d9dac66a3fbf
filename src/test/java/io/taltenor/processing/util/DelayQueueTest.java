/*
 * Integration test against the example app's RabbitMQ broker. Delay queues with the same delay and
 * routing key but different target exchanges must get distinct names, so neither exchange reuses
 * the other's queue.
 */
package io.taltenor.processing.util;

import static org.assertj.core.api.Assertions.assertThat;

import io.taltenor.processing.example.ExampleApplication;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(classes = ExampleApplication.class)
class DelayQueueTest {

    @Autowired
    RabbitTemplate rabbitTemplate;

    @Test
    void twoExchangesWithOneRoutingKeyGetADelayQueueEach() {
        RabbitAdmin rabbitAdmin = new RabbitAdmin(rabbitTemplate.getConnectionFactory());
        // A random UUID makes the routing key unique for each run, so a queue left by an earlier
        // run is not found and reused.
        String routingKey = "processing.v1.%s.events".formatted(UUID.randomUUID());

        DelayQueue toTopic = DelayQueue.getOrCreateToExchange(1000, "amq.topic", routingKey, rabbitAdmin);
        DelayQueue toDirect = DelayQueue.getOrCreateToExchange(1000, "amq.direct", routingKey, rabbitAdmin);

        // Equal names would mean the second call returned the first exchange's queue.
        assertThat(toDirect.getName()).isNotEqualTo(toTopic.getName());
        // Both queues are deleted afterwards so the test leaves none on the broker.
        rabbitAdmin.deleteQueue(toTopic.getName());
        rabbitAdmin.deleteQueue(toDirect.getName());
    }
}
