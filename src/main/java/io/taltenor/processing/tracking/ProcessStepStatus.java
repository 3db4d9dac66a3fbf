package io.taltenor.processing.tracking;

import java.util.EnumSet;
import java.util.Set;

/**
 * Status of a process or of one of its steps.
 */
public enum ProcessStepStatus {
    NEW,
    STARTED,
    PAUSED,
    RETRY,
    FINISHED,
    WARNING,
    SKIPPED,
    CANCELED,
    ERROR;

    /**
     * @return the statuses of a step or process that ended well
     */
    public static Set<ProcessStepStatus> successful() {
        return EnumSet.of(FINISHED, WARNING, SKIPPED);
    }

    /**
     * @return the statuses of a step or process that failed
     */
    public static Set<ProcessStepStatus> failed() {
        return EnumSet.of(ERROR);
    }
}
