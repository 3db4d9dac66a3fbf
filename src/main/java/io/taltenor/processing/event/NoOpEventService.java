/*
 * Discards every event by keeping each empty default method.
 */
package io.taltenor.processing.event;

public class NoOpEventService implements EventService {
    // does nothing
}
