/*
 * Declares and caches RabbitMQ queues that hold messages for a fixed time and then dead-letter
 * them to a target exchange, an exchange and routing key, or a queue. Each queue gets its delay as
 * the message TTL, so an expired message moves on to the target. A static two-level map, keyed by
 * target and then by delay, means each target and delay pair is declared only once per JVM.
 */
package io.taltenor.processing.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.amqp.core.Exchange;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.core.RabbitAdmin;

public class DelayQueue extends Queue {

    /**
     * Outer keys carry an "Exchange." or "Queue." prefix so that an exchange and a queue with the
     * same name get separate entries; inner keys are delays in milliseconds.
     */
    private static final Map<String, Map<Long, DelayQueue>> delayQueuesByTargetThenDelay = new ConcurrentHashMap<>();

    private DelayQueue(long delayMillis, String targetName, Map<String, Object> arguments) {
        // The name comes from the target and the delay, e.g. orders.delay.5000ms; the queue is
        // durable, not exclusive, and auto-deleted once it is no longer used.
        super(targetName + ".delay." + delayMillis + "ms", true, false, true, arguments);
    }

    public static DelayQueue getOrCreateToExchange(long delayMillis, String exchangeName, RabbitAdmin rabbitAdmin) {
        var cacheKey = "Exchange." + exchangeName;
        // The queue is declared inside computeIfAbsent, so the broker call happens only on the
        // first request; if declareQueue throws, no entry is stored and the next call tries again.
        return delayQueuesByTargetThenDelay.computeIfAbsent(cacheKey, k -> new ConcurrentHashMap<>())
                .computeIfAbsent(delayMillis, k -> {
                    var result = new DelayQueue(delayMillis, exchangeName, Map.of(
                            "x-dead-letter-exchange", exchangeName,
                            "x-message-ttl", delayMillis
                    ));
                    rabbitAdmin.declareQueue(result);
                    return result;
                });
    }

    public static DelayQueue getOrCreateToExchange(long delayMillis, String exchangeName, String routingKey, RabbitAdmin rabbitAdmin) {
        // The routing key is part of both the cache key and the queue name, so one exchange with
        // two routing keys gets two separate delay queues.
        var cacheKey = "Exchange." + exchangeName + "." + routingKey;
        return delayQueuesByTargetThenDelay.computeIfAbsent(cacheKey, k -> new ConcurrentHashMap<>())
                .computeIfAbsent(delayMillis, k -> {
                    var result = new DelayQueue(delayMillis, exchangeName + "." + routingKey, Map.of(
                            "x-dead-letter-exchange", exchangeName,
                            "x-dead-letter-routing-key", routingKey,
                            "x-message-ttl", delayMillis
                    ));
                    rabbitAdmin.declareQueue(result);
                    return result;
                });
    }

    public static DelayQueue getOrCreate(long delayMillis, Exchange delayedTarget, RabbitAdmin rabbitAdmin) {
        return getOrCreateToExchange(delayMillis, delayedTarget.getName(), rabbitAdmin);
    }

    public static DelayQueue getOrCreateToQueue(long delayMillis, String targetQueueName, RabbitAdmin rabbitAdmin) {
        var cacheKey = "Queue." + targetQueueName;
        return delayQueuesByTargetThenDelay.computeIfAbsent(cacheKey, k -> new ConcurrentHashMap<>())
                .computeIfAbsent(delayMillis, k -> {
                    // The empty exchange name means the default exchange, which routes by queue
                    // name, so setting the routing key to the target queue name delivers expired
                    // messages straight to that queue.
                    var result = new DelayQueue(delayMillis, targetQueueName, Map.of(
                            "x-dead-letter-exchange", "",
                            "x-dead-letter-routing-key", targetQueueName,
                            "x-message-ttl", delayMillis
                    ));
                    rabbitAdmin.declareQueue(result);
                    return result;
                });
    }

    public static DelayQueue getOrCreate(long delayMillis, Queue delayedTarget, RabbitAdmin rabbitAdmin) {
        // Uses the actual name, which for a queue named by the broker is the name the broker
        // assigned.
        return getOrCreateToQueue(delayMillis, delayedTarget.getActualName(), rabbitAdmin);
    }

}
