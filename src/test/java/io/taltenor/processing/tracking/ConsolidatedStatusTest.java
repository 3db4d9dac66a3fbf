/*
 * Checks the precedence that ProcessTracker's getConsolidatedStatus uses when it folds a list of
 * step statuses into one. A Mockito mock that calls real methods stands in for a tracker, so no
 * implementation has to be built.
 */
package io.taltenor.processing.tracking;

import static io.taltenor.processing.tracking.ProcessStepStatus.CANCELED;
import static io.taltenor.processing.tracking.ProcessStepStatus.ERROR;
import static io.taltenor.processing.tracking.ProcessStepStatus.FINISHED;
import static io.taltenor.processing.tracking.ProcessStepStatus.NEW;
import static io.taltenor.processing.tracking.ProcessStepStatus.PAUSED;
import static io.taltenor.processing.tracking.ProcessStepStatus.SKIPPED;
import static io.taltenor.processing.tracking.ProcessStepStatus.STARTED;
import static io.taltenor.processing.tracking.ProcessStepStatus.WARNING;
import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.mockito.Mockito;

/**
 * The status of a process is consolidated from its steps' statuses.
 */
class ConsolidatedStatusTest {

    /**
     * CALLS_REAL_METHODS makes the mock run getConsolidatedStatus itself instead of returning an
     * empty Optional.
     */
    private final ProcessTracker tracker = Mockito.mock(ProcessTracker.class, Mockito.CALLS_REAL_METHODS);

    @Test
    void anErrorWinsThenACancelThenAPauseThenARunningStepThenAWarning() {
        // ERROR wins even though it is third in the list, so list order does not decide the
        // result.
        assertThat(tracker.getConsolidatedStatus(List.of(FINISHED, CANCELED, ERROR, PAUSED))).contains(ERROR);
        assertThat(tracker.getConsolidatedStatus(List.of(FINISHED, PAUSED, CANCELED))).contains(CANCELED);
        assertThat(tracker.getConsolidatedStatus(List.of(FINISHED, PAUSED, NEW))).contains(PAUSED);
        assertThat(tracker.getConsolidatedStatus(List.of(NEW, NEW))).contains(NEW);
        // A running step outranks a warning.
        assertThat(tracker.getConsolidatedStatus(List.of(WARNING, STARTED))).contains(STARTED);
        assertThat(tracker.getConsolidatedStatus(List.of(FINISHED, WARNING))).contains(WARNING);
        // SKIPPED ranks below FINISHED, so a finished process with a skipped step counts as
        // FINISHED.
        assertThat(tracker.getConsolidatedStatus(List.of(FINISHED, SKIPPED))).contains(FINISHED);
    }
}
