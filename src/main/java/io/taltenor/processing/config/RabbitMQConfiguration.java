/*
 * Declares the RabbitMQ setup used when the processing executor type or the processing events type
 * is set to rabbit: a durable topic exchange, a durable step queue bound to it, a listener
 * container factory, a JSON message converter and a publishing template. Each bean is lazy and is
 * skipped when a bean of the same name already exists, so any single piece can be replaced. A
 * RabbitConfig value built from properties supplies the exchange name, queue name and routing keys
 * to the exchange, queue and binding beans.
 */
package io.taltenor.processing.config;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.taltenor.processing.executor.DistributedProcessingStep;

import java.nio.charset.StandardCharsets;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

import org.apache.commons.lang3.StringUtils;
import org.springframework.amqp.core.Binding;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.Exchange;
import org.springframework.amqp.core.ExchangeBuilder;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.core.QueueBuilder;
import org.springframework.amqp.rabbit.annotation.EnableRabbit;
import org.springframework.amqp.rabbit.config.SimpleRabbitListenerContainerFactory;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.support.converter.Jackson2JsonMessageConverter;
import org.springframework.amqp.support.converter.MessageConverter;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.amqp.RabbitTemplateConfigurer;
import org.springframework.boot.autoconfigure.amqp.SimpleRabbitListenerContainerFactoryConfigurer;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;

/**
 * Only one of the two properties has to equal rabbit for this configuration to load.
 */
@ConditionalOnExpression("#{'${processing.executor.type}' == 'rabbit' or '${processing.events.type}' == 'rabbit'}")
@Configuration("processing.rabbit.config")
@EnableRabbit
public class RabbitMQConfiguration {
  @Lazy
  @Bean("processingExchange")
  @ConditionalOnMissingBean(name = "processingExchange")
  public Exchange processingExchange(RabbitConfig rabbitConfig) {
    // A topic exchange routes each message by its routing key, and durability keeps the exchange
    // across broker restarts.
    return ExchangeBuilder.topicExchange(rabbitConfig.getExchange()).durable(true).build();
  }

  @Lazy
  @Bean("processingStepQueue")
  @ConditionalOnMissingBean(name = "processingStepQueue")
  public Queue processingStepQueue(RabbitConfig config) {
    // The queue name comes from RabbitConfig, which falls back to "processing." plus the
    // application key when no queue name is set.
    return QueueBuilder.durable(config.getStepQueueName()).build();
  }

  @Lazy
  @Bean("processingStepBinding")
  @ConditionalOnMissingBean(name = "processingStepBinding")
  public Binding processingStepBinding(
      RabbitConfig config,
      @Qualifier("processingExchange") Exchange exchange,
      @Qualifier("processingStepQueue") Queue stepQueue) {
    // Binds with the exact step routing key, for example processing.v1.orders.steps, and adds no
    // binding arguments.
    return BindingBuilder.bind(stepQueue).to(exchange).with(config.getStepRoutingKey()).noargs();
  }

  @Lazy
  @Bean("processingListenerContainerFactory")
  @ConditionalOnMissingBean(name = "processingListenerContainerFactory")
  public SimpleRabbitListenerContainerFactory listenerContainerFactory(
      SimpleRabbitListenerContainerFactoryConfigurer configurer,
      CachingConnectionFactory connectionFactory) {
    SimpleRabbitListenerContainerFactory factory = new SimpleRabbitListenerContainerFactory();
    // Spring Boot's listener properties are applied first, so observation is switched on after
    // them and is not left to those properties.
    configurer.configure(factory, connectionFactory);
    factory.setObservationEnabled(true);
    return factory;
  }

  @Lazy
  @Bean("processingMessageConverter")
  @ConditionalOnMissingBean(name = "processingMessageConverter")
  public Jackson2JsonMessageConverter jackson2JsonMessageConverter(ObjectMapper mapper) {
    Jackson2JsonMessageConverter messageConverter =
        new Jackson2JsonMessageConverter(mapper, DistributedProcessingStep.class.getPackageName());
    messageConverter.setDefaultCharset(StandardCharsets.UTF_8.toString());
    return messageConverter;
  }

  @Lazy
  @Bean("processingRabbitTemplate")
  @ConditionalOnMissingBean(name = "processingRabbitTemplate")
  public RabbitTemplate processingRabbitTemplate(
      CachingConnectionFactory connectionFactory,
      @Qualifier("processingMessageConverter") MessageConverter messageConverter,
      RabbitTemplateConfigurer rabbitTemplateConfigurer) {
    RabbitTemplate rabbitTemplate = new RabbitTemplate(connectionFactory);
    // Boot's template settings are applied first, so the converter, encoding and flags set after
    // it take precedence.
    rabbitTemplateConfigurer.configure(rabbitTemplate, connectionFactory);
    rabbitTemplate.setMessageConverter(messageConverter);
    rabbitTemplate.setEncoding(StandardCharsets.UTF_8.toString());
    rabbitTemplate.setObservationEnabled(true);
    // Publishing goes through a separate publisher connection from the caching factory instead of
    // the connections listeners consume on.
    rabbitTemplate.setUsePublisherConnection(true);
    return rabbitTemplate;
  }

  @Lazy
  @Bean("processingRabbitConfig")
  @ConditionalOnMissingBean(name = "processingRabbitConfig")
  public RabbitConfig rabbitConfig(
      @Value("${processing.executor.rabbit.step-exchange:ProcessingExchange}")
          String exchangeName,
      @Value("${processing.executor.rabbit.step-queue-name:}") String stepQueueName,
      @Value("${processing.executor.rabbit.application-key:}") String applicationKey,
      @Value("${processing.executor.rabbit.max-retries:10}") int maxRetries,
      @Value("${processing.executor.rabbit.retry-backoff-multiplier:1}")
          int retryBackOffMultiplier,
      @Value("${processing.executor.rabbit.max-retry-delay-seconds:10}")
          int maxRetryDelaySeconds,
      @Value("${spring.application.name}") String applicationName) {
    // Blank means empty or whitespace only. With no application key and spring.application.name
    // set to orders, the key is orders, the queue is processing.orders, and the routing keys are
    // processing.v1.orders.steps and processing.v1.orders.events.
    String finalApplicationKey = StringUtils.isNotBlank(applicationKey) ? applicationKey : applicationName;
    String finalStepQueueName =
        StringUtils.isNotBlank(stepQueueName) ? stepQueueName : "processing." + finalApplicationKey;
    // The step and event routing keys always derive from the application key, even when an
    // explicit queue name is configured.
    String finalStepRoutingKey = String.format("processing.v1.%s.steps", finalApplicationKey);
    String finalEventRoutingKey = String.format("processing.v1.%s.events", finalApplicationKey);

    return RabbitConfig.builder()
        .exchange(exchangeName)
        .stepQueueName(finalStepQueueName)
        .stepRoutingKey(finalStepRoutingKey)
        .eventRoutingKey(finalEventRoutingKey)
        .maxRetries(maxRetries)
        .retryBackoffMultiplier(retryBackOffMultiplier)
        .maxRetryDelaySeconds(maxRetryDelaySeconds)
        .build();
  }

  /**
   * Immutable value with getters; the constructor is package-private, so code in other packages
   * builds instances through the builder.
   */
  @AllArgsConstructor(access = AccessLevel.PACKAGE)
  @Builder
  @lombok.Value
  public static class RabbitConfig {
    String exchange;
    String stepQueueName;
    String stepRoutingKey;
    String eventRoutingKey;
    /**
     * Retry settings are carried unchanged from properties, with defaults of 10 retries,
     * multiplier 1 and 10 seconds maximum delay.
     */
    int maxRetries;
    int retryBackoffMultiplier;
    int maxRetryDelaySeconds;
  }

  @Getter
  @AllArgsConstructor
  public enum RabbitHeaders {
    /**
     * Each constant holds the literal header name as it appears on a message.
     */
    RETRIES_COUNT("x-retries-count"),
    DEATH("x-death"),
    FIRST_DEATH_EXCHANGE("x-first-death-exchange"),
    FIRST_DEATH_QUEUE("x-first-death-queue"),
    FIRST_DEATH_REASON("x-first-death-reason");

    private final String key;

    /**
     * Returning the key lets a constant stand in wherever its header name is formed by string
     * conversion.
     */
    @Override
    public String toString() {
      return getKey();
    }
  }
}
