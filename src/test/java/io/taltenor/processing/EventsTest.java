/*
 * Records the Spring application events published when processing.events.type is publishing,
 * through the ProcessEventLog bean, and checks their types, order and contents. The handler
 * process in plain mode gives a full sequence with names, descriptions and metadata. Parent and
 * handled runs add subprocess and exception events.
 */
package io.taltenor.processing;

import static io.taltenor.processing.event.Event.Type.END;
import static io.taltenor.processing.event.Event.Type.EXCEPTION;
import static io.taltenor.processing.event.Event.Type.METADATA_UPDATED;
import static io.taltenor.processing.event.Event.Type.START;
import static io.taltenor.processing.event.Event.Type.STEP_END;
import static io.taltenor.processing.event.Event.Type.STEP_START;
import static io.taltenor.processing.event.Event.Type.SUBPROCESS_END;
import static io.taltenor.processing.event.Event.Type.SUBPROCESS_START;
import static org.assertj.core.api.Assertions.assertThat;

import io.taltenor.processing.event.Event;
import io.taltenor.processing.event.ProcessEndEvent;
import io.taltenor.processing.event.ProcessStartEvent;
import io.taltenor.processing.event.StepStartEvent;
import io.taltenor.processing.example.ExampleApplication;
import io.taltenor.processing.example.HandlerProcess;
import io.taltenor.processing.example.ParentProcess;
import io.taltenor.processing.example.ProcessEventLog;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * Spring application events on the blocking executor.
 */
@SpringBootTest(classes = ExampleApplication.class, properties = "processing.events.type=publishing")
class EventsTest {

    @Autowired
    ProcessEventLog eventLog;
    @Autowired
    HandlerProcess handlerProcess;
    @Autowired
    ParentProcess parentProcess;

    @BeforeEach
    void clear() {
        // The log bean lives as long as the shared test context, so events from earlier tests
        // would otherwise still be in it.
        eventLog.getEvents().clear();
    }

    @Test
    void publishesTheEventsOfARunWithNamesDescriptionsAndMetadata() {
        handlerProcess.start("plain");

        // Each step gives a start and an end event. METADATA_UPDATED follows the second step's
        // end, and END closes the run.
        assertThat(eventLog.getEvents()).extracting(Event::getType).containsExactly(
                START, STEP_START, STEP_END, STEP_START, STEP_END, METADATA_UPDATED, STEP_START, STEP_END, END);
        assertThat(eventLog.getEvents()).allSatisfy(event -> {
            assertThat(event.getProcessName()).isEqualTo("handlers");
            // Every event, including START, carries metadata holding the run's mode.
            assertThat(event.getMetadata().get("mode").asText()).isEqualTo("plain");
        });
        assertThat(((ProcessStartEvent) eventLog.getEvents().getFirst()).getDescription()).isEqualTo("Handlers in mode plain");
        assertThat(((ProcessEndEvent) eventLog.getEvents().getLast()).getDescription()).isEqualTo("Handlers in mode plain");
        // Index 3 is the second STEP_START, the one for the step named check.
        assertThat(((StepStartEvent) eventLog.getEvents().get(3)).getStepName()).isEqualTo("check");
    }

    @Test
    void publishesSubprocessAndExceptionEvents() {
        parentProcess.start("ok");
        handlerProcess.start("handled");

        // Two runs share the log, so only the presence of these types is checked, not their order.
        assertThat(eventLog.getEvents()).extracting(Event::getType).contains(SUBPROCESS_START, SUBPROCESS_END, EXCEPTION);
    }
}
