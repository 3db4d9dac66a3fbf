/*
 * Forwards each framework event to Spring's ApplicationEventPublisher so listeners in the
 * application context receive it. Every EventService callback is overridden and publishes the
 * event object unchanged, without filtering or transformation; delivery timing and threading
 * follow the publisher's own behaviour.
 */
package io.taltenor.processing.event;

import org.springframework.context.ApplicationEventPublisher;

public class PublishingEventService implements EventService {

    /**
     * Supplied at construction; all eleven overrides share this one publisher.
     */
    private final ApplicationEventPublisher eventPublisher;

    public PublishingEventService(ApplicationEventPublisher eventPublisher) {
        this.eventPublisher = eventPublisher;
    }

    @Override
    public void startProcess(ProcessStartEvent event) {
        this.eventPublisher.publishEvent(event);
    }

    @Override
    public void finishProcess(ProcessEndEvent event) {
        this.eventPublisher.publishEvent(event);
    }

    @Override
    public void pauseProcess(ProcessPausedEvent event) {
        this.eventPublisher.publishEvent(event);
    }

    @Override
    public void resumeProcess(ProcessResumedEvent event) {
        this.eventPublisher.publishEvent(event);
    }

    @Override
    public void cancelProcess(ProcessCancelledEvent event) {
        this.eventPublisher.publishEvent(event);
    }

    @Override
    public void startSubprocess(SubprocessStartEvent event) {
        this.eventPublisher.publishEvent(event);
    }

    @Override
    public void finishSubprocess(SubprocessEndEvent event) {
        this.eventPublisher.publishEvent(event);
    }

    @Override
    public void startStep(StepStartEvent event) {
        this.eventPublisher.publishEvent(event);
    }

    @Override
    public void finishStep(StepEndEvent event) {
        this.eventPublisher.publishEvent(event);
    }

    @Override
    public void exceptionHandled(ProcessExceptionEvent event) {
        this.eventPublisher.publishEvent(event);
    }

    @Override
    public void metadataUpdated(MetadataUpdatedEvent event) {
        this.eventPublisher.publishEvent(event);
    }
}
