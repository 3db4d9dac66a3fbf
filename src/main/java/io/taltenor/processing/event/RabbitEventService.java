/*
 * Sends every framework event as a RabbitMQ message, either straight to the configured exchange
 * with the event routing key or, when an initial delay is set, into a delay queue that feeds that
 * same exchange and routing key. The constructor obtains the delay queue once through
 * DelayQueue.getOrCreateToExchange, using a RabbitAdmin on the template's connection factory, even
 * when the delay is zero. All eleven callbacks funnel into sendMessage, which picks the route for
 * each event.
 */
package io.taltenor.processing.event;

import io.taltenor.processing.config.RabbitMQConfiguration.RabbitConfig;
import io.taltenor.processing.util.DelayQueue;

import lombok.extern.slf4j.Slf4j;

import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;

@Slf4j
public class RabbitEventService implements EventService {

    private final RabbitConfig rabbitConfig;
    private final RabbitTemplate rabbitTemplate;
    /**
     * Values above zero route events through the delay queue; zero or negative values send them
     * directly.
     */
    private final long initialDelay;
    private final String delayQueueName;

    public RabbitEventService(RabbitConfig rabbitConfig, RabbitTemplate rabbitTemplate, long initialDelay) {
        this.rabbitConfig = rabbitConfig;
        this.rabbitTemplate = rabbitTemplate;
        this.initialDelay = initialDelay;
        var rabbitAdmin = new RabbitAdmin(rabbitTemplate.getConnectionFactory());
        var delayQueue = DelayQueue.getOrCreateToExchange(
                initialDelay, rabbitConfig.getExchange(), rabbitConfig.getEventRoutingKey(), rabbitAdmin);
        // The queue's actual name is kept so sendMessage can address it by name.
        delayQueueName = delayQueue.getActualName();
    }

    @Override
    public void startProcess(ProcessStartEvent event) {
        sendMessage(event);
    }

    @Override
    public void finishProcess(ProcessEndEvent event) {
        sendMessage(event);
    }

    @Override
    public void pauseProcess(ProcessPausedEvent event) {
        sendMessage(event);
    }

    @Override
    public void resumeProcess(ProcessResumedEvent event) {
        sendMessage(event);
    }

    @Override
    public void cancelProcess(ProcessCancelledEvent event) {
        sendMessage(event);
    }

    @Override
    public void startSubprocess(SubprocessStartEvent event) {
        sendMessage(event);
    }

    @Override
    public void finishSubprocess(SubprocessEndEvent event) {
        sendMessage(event);
    }

    @Override
    public void startStep(StepStartEvent event) {
        sendMessage(event);
    }

    @Override
    public void finishStep(StepEndEvent event) {
        sendMessage(event);
    }

    @Override
    public void exceptionHandled(ProcessExceptionEvent event) {
        sendMessage(event);
    }

    @Override
    public void metadataUpdated(MetadataUpdatedEvent event) {
        sendMessage(event);
    }

    /**
     * Example: with initialDelay 5000 the event is sent with the delay queue's name as routing key
     * on the template's default exchange; with 0 it goes directly to the configured exchange.
     */
    protected void sendMessage(Event event) {
        if (initialDelay > 0L) {
            log.debug("Sending event message with delay {}: {}", initialDelay, event);
            rabbitTemplate.convertAndSend(delayQueueName, event);
        } else {
            log.debug("Sending event message {}", event);
            rabbitTemplate.convertAndSend(rabbitConfig.getExchange(), rabbitConfig.getEventRoutingKey(), event);
        }
    }
}
