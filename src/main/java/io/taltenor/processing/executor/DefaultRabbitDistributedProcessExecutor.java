/*
 * Runs the RabbitMQ-backed executor in consume mode. The shared logic lives in
 * AbstractRabbitDistributedProcessExecutor; this subclass passes its dependencies to it and
 * attaches a listener that hands each message from the step queue to the inherited
 * receiveStepMessage.
 */
package io.taltenor.processing.executor;

import io.micrometer.core.instrument.MeterRegistry;
import io.taltenor.processing.ProcessorRegistry;
import io.taltenor.processing.config.RabbitMQConfiguration;
import io.taltenor.processing.tracking.DistributedProcessTracker;

import lombok.extern.slf4j.Slf4j;

import org.springframework.amqp.core.Message;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.support.converter.MessageConverter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.stereotype.Component;

/**
 * Loads only when processing.executor.type is rabbit and processing.executor.rabbit.mode is
 * consume or unset, since that placeholder defaults to consume; the executor type itself has no
 * default here.
 */
@Slf4j
@ConditionalOnExpression("#{'${processing.executor.type}' == 'rabbit' and " +
        " ('${processing.executor.rabbit.mode:consume}' == null or '${processing.executor.rabbit.mode:consume}' == 'consume')}")
@Component
public class DefaultRabbitDistributedProcessExecutor extends AbstractRabbitDistributedProcessExecutor {

    @Autowired
    public DefaultRabbitDistributedProcessExecutor(
            ProcessorRegistry processorRegistry, 
            DistributedProcessTracker tracker,
            ExecutionEventHandler executionEventHandler,
            @Qualifier("processingMessageConverter") MessageConverter jackson2JsonMessageConverter,
            @Qualifier("processingRabbitTemplate") RabbitTemplate rabbitTemplate,
            RabbitMQConfiguration.RabbitConfig rabbitConfig,
            MeterRegistry registry
    ) {
        super(processorRegistry, tracker, executionEventHandler, jackson2JsonMessageConverter, rabbitTemplate, rabbitConfig, registry);
        log.info("Processing will be using RabbitMQ (consume)");
    }
    
    /**
     * Listener containers come from processingListenerContainerFactory and read the queue named by
     * the processingRabbitConfig bean's stepQueueName. Concurrency defaults to between 50 and 100
     * consumers, so step messages can be handled on many threads at once.
     */
    @Override
    @RabbitListener(
            containerFactory = "processingListenerContainerFactory",
            queues = "#{processingRabbitConfig.stepQueueName}",
            messageConverter = "processingMessageConverter",
            concurrency = "${processing.executor.rabbit.concurrency:50-100}"
    )
    public void receiveStepMessage(Message message) {
        super.receiveStepMessage(message);
    }
}
