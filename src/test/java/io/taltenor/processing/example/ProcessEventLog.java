/*
 * Spring event listener that logs each received process Event and appends it to a list that tests
 * read through the Lombok getter.
 */
package io.taltenor.processing.example;

import io.taltenor.processing.event.Event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * Logs and keeps the process events that the app receives with processing.events.type=publishing.
 */
@Slf4j
@Getter
@Component
public class ProcessEventLog {

    /**
     * A copy-on-write list lets listener threads add events while readers iterate without locking.
     */
    private final List<Event> events = new CopyOnWriteArrayList<>();

    @EventListener
    public void on(Event event) {
        log.info("{} event of process {} ({})", event.getType(), event.getProcessId(), event.getProcessName());
        events.add(event);
    }
}
