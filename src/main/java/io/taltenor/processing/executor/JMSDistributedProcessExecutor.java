/*
 * Runs distributed processing over JMS, and is created only when processing.executor.type is
 * "jms". sendStepMessage wraps each step transition in a DistributedProcessingStep and puts it on
 * a queue. processNextStep consumes that queue and turns each message back into a Resumable for
 * the inherited executeNext. The sender and the listener read the same property with the same
 * default, so they use the same queue.
 */
package io.taltenor.processing.executor;

import io.micrometer.core.instrument.MeterRegistry;
import io.taltenor.processing.ProcessorRegistry;
import io.taltenor.processing.tracking.DistributedProcessTracker;

import java.time.Duration;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.jms.annotation.JmsListener;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.stereotype.Component;

/**
 * distributed processing Executor using JMS Messaging
 * class is loaded if the property processing.executor.type is set to "jms"
 */
@Slf4j
@ConditionalOnProperty(value = "processing.executor.type", havingValue = "jms")
@Component
public class JMSDistributedProcessExecutor extends AbstractDistributedProcessExecutor {
    private final JmsTemplate jmsTemplate;
    /**
     * The default is processorStepQueue when processing.executor.jms.stepQueueName is not set,
     * matching the listener's destination expression.
     */
    private final String processorStepQueueName;

    @Autowired
    public JMSDistributedProcessExecutor(ProcessorRegistry processorRegistry,
                                         DistributedProcessTracker tracker,
                                         ExecutionEventHandler executionEventHandler,
                                         @Value("${processing.executor.jms.stepQueueName:processorStepQueue}") String processorStepQueueName,
                                         JmsTemplate jmsTemplate,
                                         MeterRegistry meterRegistry) {
        // The registry, the tracker, the event handler and the meter registry are passed on to the
        // shared base class.
        super(processorRegistry, tracker, executionEventHandler, meterRegistry);
        this.jmsTemplate = jmsTemplate;
        this.processorStepQueueName = processorStepQueueName;
        log.info("Processing will be using JMS");

    }

    /**
     * listen to a JMS queue (it's name is configured through the property "processing.executor.jms.stepQueueName" or set with default value processorStepQueue)
     * each message will be processed by executeNext
     */
    @JmsListener(destination = "${processing.executor.jms.stepQueueName:processorStepQueue}")
    public void processNextStep(DistributedProcessingStep step) {
        // Any exception from executeNext is logged with the process and step ids and then
        // swallowed, so it never propagates out of the listener method.
        try {
            // The Resumable's message field is never set here, so it stays null.
            executeNext(ProcessExecutor.Resumable.builder()
                    .processId(step.getProcessId())
                    .previousStepId(step.getPreviousStepId())
                    .nextStepId(step.getNextStepId())
                    .build());
        } catch (Exception e) {
            log.error("Unhandled exception when executing process {} step {}", step.getProcessId(), step.getNextStepId(), e);
        }
    }

    /**
     * send JMS message to the configured queue
     */
    @Override
    protected void sendStepMessage(UUID processId, UUID currentStepId, UUID nextStepId, Duration delay) {
        // A null or zero delay passes without a warning. Any other delay only logs a warning,
        // because the message is sent at once either way.
        if (delay != null && !delay.isZero()) {
            log.warn("JMS processor does not support delayed messages, sending immediately");
        }
        // The current step id becomes previousStepId in the payload, so the receiving side knows
        // which step it is continuing from.
        jmsTemplate.convertAndSend(processorStepQueueName, new DistributedProcessingStep(processId, currentStepId, nextStepId));
    }
}
