/*
 * Carries distributed process steps over RabbitMQ. sendStepMessage publishes a step right away to
 * the configured exchange, or, when given a delay, to a delay queue aimed at the step queue.
 * receiveStepMessage turns each incoming message back into a step and hands it to executeNext. Any
 * failure other than missing process data goes to retry. retry keeps a count in a message header
 * and resends the message through a delay queue that grows longer with each attempt. Once the
 * count passes the limit, it fails the process and rejects the message.
 */
package io.taltenor.processing.executor;

import io.micrometer.core.instrument.MeterRegistry;
import io.taltenor.processing.NoProcessDataException;
import io.taltenor.processing.ProcessorRegistry;
import io.taltenor.processing.config.RabbitMQConfiguration.RabbitConfig;
import io.taltenor.processing.config.RabbitMQConfiguration.RabbitHeaders;
import io.taltenor.processing.executor.ProcessExecutor.Resumable;
import io.taltenor.processing.tracking.DistributedProcessTracker;
import io.taltenor.processing.util.DelayQueue;

import java.time.Duration;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.amqp.AmqpRejectAndDontRequeueException;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.support.converter.MessageConverter;
import org.springframework.beans.factory.annotation.Autowired;

@Slf4j
public abstract class AbstractRabbitDistributedProcessExecutor extends AbstractDistributedProcessExecutor {

    private final RabbitTemplate rabbitTemplate;
    private final MessageConverter messageConverter;
    private final RabbitConfig rabbitConfig;
    private final RabbitAdmin rabbitAdmin;

    @Autowired
    public AbstractRabbitDistributedProcessExecutor(
        ProcessorRegistry processorRegistry,
        DistributedProcessTracker tracker,
        ExecutionEventHandler executionEventHandler,
        MessageConverter messageConverter,
        RabbitTemplate rabbitTemplate,
        RabbitConfig rabbitConfig,
        MeterRegistry registry) {
        super(processorRegistry, tracker, executionEventHandler, registry);
        this.messageConverter = messageConverter;
        this.rabbitConfig = rabbitConfig;
        this.rabbitTemplate = rabbitTemplate;
        // This admin is built from the template's own connection factory so that delay queues can
        // be declared while the application runs.
        this.rabbitAdmin = new RabbitAdmin(this.rabbitTemplate.getConnectionFactory());
    }

    public void receiveStepMessage(Message message) {
        log.debug("Received message: {}", message);
        // The cast expects a DistributedProcessingStep payload, as sendStepMessage produces. A
        // conversion or cast error happens before the try, so it skips the retry path.
        DistributedProcessingStep step = (DistributedProcessingStep) messageConverter.fromMessage(message);
        log.debug("Converted message to step: {}", step);
        try {
            executeNext(Resumable.builder()
                .processId(step.getProcessId())
                .previousStepId(step.getPreviousStepId())
                .nextStepId(step.getNextStepId())
                .build());
            log.debug("Processed message: {}", step);
        } catch (NoProcessDataException e) {
            log.warn("Process data is gone, nothing to do", e);
            // Process data is gone, since we don't have process info anymore
            // there is nothing else to do. Just complete processing of this message
        } catch (Throwable t) {
            log.warn("Failed to process message {}", message, t);
            retry(message, step, t);
        }
    }

    private void retry(Message message, DistributedProcessingStep step, Throwable initialCause) {
        try {
            // A missing header counts as 0, so the first failure gives 1. A header of 2 gives 3.
            int retries = 1 + (int) message.getMessageProperties()
                    .getHeaders()
                    .getOrDefault(RabbitHeaders.RETRIES_COUNT.getKey(), 0);

            // With maxRetries 3, retries 1 to 3 are resent, and the fourth failure (retries 4)
            // fails the process.
            if (retries > rabbitConfig.getMaxRetries()) {
                log.warn("Max retries reached, discarding message and failing process: {}",
                         message,
                         initialCause);
                super.failProcess(step.getProcessId(), step.getNextStepId());
                // Spring AMQP reads this exception as reject-without-requeue, so the broker does
                // not redeliver the message.
                throw new AmqpRejectAndDontRequeueException(initialCause);
            } else {
                // The backoff is linear and capped. With multiplier 5 and cap 30, retry 1 waits 5
                // s and retry 3 waits 15 s. Retry 7 would wait 35 s but is capped to 30 s.
                int delay = Math.min(retries * rabbitConfig.getRetryBackoffMultiplier(),
                                     rabbitConfig.getMaxRetryDelaySeconds());

                log.debug("Retry ({}/{}) in {} seconds, message {}",
                        retries,
                        rabbitConfig.getMaxRetries(),
                        delay,
                        message);

                // The delay goes in as milliseconds, with the step queue name as the target, so
                // the message can come back to receiveStepMessage.
                DelayQueue delayQueue =
                        DelayQueue.getOrCreateToQueue(delay * 1000L,
                                                      rabbitConfig.getStepQueueName(),
                                                      rabbitAdmin);

                // The incremented count is stored so the next failure carries on from it instead
                // of starting over.
                message.getMessageProperties().setHeader(RabbitHeaders.RETRIES_COUNT.getKey(), retries);
                // The death-tracking headers from earlier dead-lettering are dropped, so the
                // resent message carries only the new retry count.
                message.getMessageProperties().getHeaders().remove(RabbitHeaders.DEATH.getKey());
                message.getMessageProperties().getHeaders().remove(RabbitHeaders.FIRST_DEATH_EXCHANGE.getKey());
                message.getMessageProperties().getHeaders().remove(RabbitHeaders.FIRST_DEATH_QUEUE.getKey());
                message.getMessageProperties().getHeaders().remove(RabbitHeaders.FIRST_DEATH_REASON.getKey());
                // send with just a routing key uses the template's default exchange, with the
                // delay queue's name as the routing key.
                rabbitTemplate.send(delayQueue.getActualName(), message);

                log.debug("Sent retry ({}/{}), message: {}",
                         retries,
                         rabbitConfig.getMaxRetries(),
                         message);
            }
        } catch (AmqpRejectAndDontRequeueException ae) {
            // The max-retries rejection is passed on as is, so it is not wrapped again and
            // failProcess is not called a second time.
            throw ae;
        } catch (Throwable t) {
            // If scheduling the retry fails, the process is failed at once and the message is
            // rejected, instead of leaving the step without a next attempt.
            log.error("Exception processing retry of {}, failing process", message, t);
            super.failProcess(step.getProcessId(), step.getNextStepId());
            throw new AmqpRejectAndDontRequeueException(t);
        }
    }

    @Override
    protected void sendStepMessage(
        UUID processId, UUID currentStepId, UUID nextStepId, Duration delay) {
        DistributedProcessingStep step =
            new DistributedProcessingStep(processId, currentStepId, nextStepId);
        // A null or zero delay publishes right away through the exchange and the step routing key.
        if (delay == null || delay.isZero()) {
            log.debug("Sending current step {}, in process {}, next step {}",
                currentStepId,
                processId,
                nextStepId);
            rabbitTemplate.convertAndSend(rabbitConfig.getExchange(),
                rabbitConfig.getStepRoutingKey(),
                step);
            log.debug("Sent current step {}, in process {}, next step {}",
                currentStepId,
                processId,
                nextStepId);
        } else {
            log.debug("Sending delayed current step {}, in process {}, next step {}",
                currentStepId,
                processId,
                nextStepId);
            // Duration.toMillis truncates, so a positive delay under 1 ms still comes down this
            // branch, as 0 ms.
            DelayQueue delayQueue =
                    DelayQueue.getOrCreateToQueue(delay.toMillis(),
                                             rabbitConfig.getStepQueueName(),
                                             rabbitAdmin);
            // The step is converted and sent by the delay queue's name as routing key on the
            // template's default exchange.
            rabbitTemplate.convertAndSend(delayQueue.getActualName(), step);
            log.debug("Sent delayed current step {}, in process {}, next step {}",
                    currentStepId,
                    processId,
                    nextStepId);
        }
    }

}
