/*
 * Spring configuration for processing: it picks an EventService from the processing.events.type
 * property, supplies a Redis codec, JMS converter and meter registry when the application lacks
 * them, and builds the factory that the registrar names for creating process proxies. The factory
 * is lazy and fetches the active EventService from the context when first built.
 */
package io.taltenor.processing.config;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;
import io.micrometer.tracing.Tracer;
import io.taltenor.processing.Processor;
import io.taltenor.processing.ProcessorRegistry;
import io.taltenor.processing.event.EventService;
import io.taltenor.processing.event.NoOpEventService;
import io.taltenor.processing.event.PublishingEventService;
import io.taltenor.processing.event.RabbitEventService;
import io.taltenor.processing.executor.ProcessExecutor;

import lombok.extern.slf4j.Slf4j;

import org.redisson.client.codec.Codec;
import org.redisson.codec.JsonJacksonCodec;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Lazy;
import org.springframework.jms.support.converter.MappingJackson2MessageConverter;
import org.springframework.jms.support.converter.MessageConverter;
import org.springframework.jms.support.converter.MessageType;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Configuration loaded when @EnableProcessing is present.
 *
 * Note: we only want to do given processing stuff when @EnableProcessing is
 * present.  Therefore, this class is imported by
 * {@link EnableProcessing}.
 */
@Slf4j
@ComponentScan(basePackageClasses = Processor.class)
@EnableScheduling
public class ProcessingConfiguration {
    /**
     * Selected only when processing.events.type is exactly publishing; events go out as Spring
     * application events.
     */
    @Bean
    @ConditionalOnProperty(
            value = "processing.events.type",
            havingValue = "publishing",
            matchIfMissing = false)
    public EventService publishingEventService(ApplicationEventPublisher
                                                   applicationEventPublisher) {
        log.info("Processing will event using Spring Events");
        return new PublishingEventService(applicationEventPublisher);
    }

    /**
     * Selected when the type is rabbit; it needs the RabbitConfig bean and the template qualified
     * as processingRabbitTemplate, and the initial delay is 2500 when the property is unset.
     */
    @Bean
    @ConditionalOnProperty(
            value = "processing.events.type",
            havingValue = "rabbit",
            matchIfMissing = false)
    public EventService rabbitEventService(RabbitMQConfiguration.RabbitConfig rabbitConfig,
                                           @Qualifier("processingRabbitTemplate") RabbitTemplate rabbitTemplate,
                                           @Value("${processing.executor.rabbit.event-initial-delay:2500}") int initialDelay) {
        log.info("Processing will event using RabbitMQ");
        return new RabbitEventService(rabbitConfig, rabbitTemplate, initialDelay);
    }

    /**
     * Fallback when no other EventService bean exists, as when the events type is absent or
     * matches neither value above.
     */
    @Lazy
    @Bean
    @ConditionalOnMissingBean(type="io.taltenor.processing.event.EventService")
    public EventService noopEventService() {
        log.info("Processing will not event anything");
        return new NoOpEventService();
    }

    @Bean
    @ConditionalOnMissingBean(name = "processingRedisCodec")
    public Codec processingRedisCodec(ObjectMapper objectMapper) {
        // copy() gives the codec its own mapper with the same settings, so changes made for Redis
        // do not reach the application's shared mapper.
        return new JsonJacksonCodec(objectMapper.copy());
    }

    /**
     * Lets the JMS executor's step messages travel as JSON: Boot's JmsTemplate and listeners take this converter.
     * @param objectMapper the app's object mapper
     * @return a JSON message converter
     */
    @Bean
    @ConditionalOnProperty(value = "processing.executor.type", havingValue = "jms")
    @ConditionalOnMissingBean(MessageConverter.class)
    public MessageConverter processingJmsMessageConverter(ObjectMapper objectMapper) {
        MappingJackson2MessageConverter messageConverter = new MappingJackson2MessageConverter();
        messageConverter.setObjectMapper(objectMapper);
        // TEXT sends the JSON as text messages, and the Java type name travels in the _type
        // property so the receiver can rebuild the object.
        messageConverter.setTargetType(MessageType.TEXT);
        messageConverter.setTypeIdPropertyName("_type");
        return messageConverter;
    }

    /**
     * The name must stay processProxyBeanFactory, since the registrar's bean definitions refer to
     * it by that name as their factory bean.
     */
    @Lazy
    @Bean(name = "processProxyBeanFactory")
    @ConditionalOnMissingBean(name = "processProxyBeanFactory")
    public ProcessorProxyBeanFactory processProxyBeanFactory(Tracer tracer,
                                                             ApplicationContext applicationContext,
                                                             ProcessorRegistry registry,
                                                             ProcessExecutor executor) {
        // Looked up here instead of injected as a parameter; getBean by type fails unless exactly
        // one EventService bean exists.
        EventService eventService = applicationContext.getBean(EventService.class);

        return new ProcessorProxyBeanFactory(tracer, eventService, registry, executor);
    }

    /**
     * If we don't have a meter registry, return a simple implementation so
     * we can record processing metrics.
     * @return A meter registry.
     */
    @Bean(name = "meterRegistry")
    @ConditionalOnMissingBean(MeterRegistry.class)
    public MeterRegistry meterRegistry() {
        return new SimpleMeterRegistry();
    }
}
