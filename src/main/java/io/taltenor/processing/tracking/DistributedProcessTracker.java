package io.taltenor.processing.tracking;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.locks.Lock;

/**
 * A process tracker whose records are shared by the instances of a distributed executor, which lock a process
 * while they change it.
 */
public interface DistributedProcessTracker extends ProcessTracker {

    /**
     * Lock the process, or the top-most process it is a subprocess of
     * @param processId the process id
     * @return the lock held
     */
    DistributedLock lock(UUID processId);

    /**
     * Release a lock taken by {@link #lock(UUID)}, nothing when it is null
     * @param lock the lock held
     */
    void unlock(DistributedLock lock);

    void setProcessPayload(UUID processId, Object payload);

    void setFailureHandlerMethod(UUID stepId, String failureHandlerMethod);

    void setExceptionHandlerMethod(UUID stepId, String exceptionHandlerMethod);

    /**
     * Store the step's value and data, and the process arguments, before the step ends
     */
    void updateStep(UUID stepId, Map<String, Object> args, JsonNode metadata, JsonNode data, Object value);

    /**
     * A lock held on a process
     */
    interface DistributedLock {
        Lock getLock();

        UUID getProcessId();

        Instant getAcquiredAt();
    }
}
