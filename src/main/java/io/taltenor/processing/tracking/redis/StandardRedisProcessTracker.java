/*
 * Keeps process-tracking state in Redis through Redisson and is active only when
 * processing.tracker.type is "redis". Each step and each process is stored in its own bucket keyed
 * by id, with an expiry set on every write, while parent links and statuses live in named map
 * caches; all of them use the injected codec. Locking is done per process tree: lock walks the
 * subprocess-to-parent map up to the root and takes a Redisson lock named after that root, so a
 * parent and all its subprocesses share one lock. Callers pair lock and unlock on the same thread,
 * and unlock also records how long the lock was held.
 */
package io.taltenor.processing.tracking.redis;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Timer;
import io.micrometer.tracing.Tracer;
import io.taltenor.processing.evaluation.ExpressionEvaluator;
import io.taltenor.processing.tracking.DistributedProcessTracker;
import io.taltenor.processing.tracking.ParentTuple;
import io.taltenor.processing.tracking.ProcessRecord;
import io.taltenor.processing.tracking.StepRecord;

import java.time.Duration;
import java.time.Instant;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.extern.slf4j.Slf4j;

import org.redisson.api.RBucket;
import org.redisson.api.RLock;
import org.redisson.api.RMapCache;
import org.redisson.api.RedissonClient;
import org.redisson.client.codec.Codec;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

@Slf4j
@ConditionalOnProperty(value = "processing.tracker.type", havingValue = "redis")
@Component
public class StandardRedisProcessTracker extends AbstractRedisProcessTracker {

    /**
     * Bucket key templates in which the UUID text fills the %s slot, so a step's bucket is
     * pfw_step_ followed by its id.
     */
    private static final String STEP_KEY_FORMAT = "pfw_step_%s";
    private static final String PROCESS_KEY_FORMAT = "pfw_process_%s";

    private final Codec codec;

    private final RedissonClient redissonClient;

    /**
     * Lease time in seconds passed to every lock call, so Redisson frees the lock after this long
     * even if unlock is never reached.
     */
    private final long lockTimeout;
    /**
     * The acquisition timer measures how long lock waits, and the held timer is fed by unlock from
     * the lock's acquiredAt instant.
     */
    private final Timer lockAcquisitionTimer;
    private final Timer lockHeldTimer;

    @Autowired
    public StandardRedisProcessTracker(
            Tracer tracer,
            ExpressionEvaluator expressionEvaluator,
            RedissonClient redissonClient,
            MeterRegistry registry,
            @Value("${processing.tracking.redis.time_to_live:48}") long timeToLive,
            @Value("${processing.tracking.redis.finished_timeout_hours:12}") long deleteFinishedTimeout,
            @Value("${processing.tracking.redis.lock_timeout_seconds:60}") long lockTimeout,
            @Qualifier("processingRedisCodec") Codec codec
            ) {
        super(tracer, expressionEvaluator, registry, deleteFinishedTimeout, timeToLive);
        this.codec = codec;
        this.redissonClient = redissonClient;
        this.lockTimeout = lockTimeout;
        log.info("Redis locks are configured to expire in {} seconds", lockTimeout);
        lockAcquisitionTimer = Timer.builder("processfw.lockAcquisitionTimer")
                .description("Tracks time waiting to acquire a lock")
                .register(registry);
        lockHeldTimer = Timer.builder("processfw.lockHeldTimer")
                .description("Tracks processing time while locked")
                .register(registry);
    }

    /**
     * Each hop is one map read: if the id has a parent entry, the search recurses on that parent,
     * otherwise the id itself is the root. Example: C's parent is B and B's parent is A, and A has
     * no entry, so the result is A.
     */
    private UUID findTopMostParent(UUID processId) {
        return Optional.ofNullable(getSubprocessToParentMap().get(processId))
                .map(parentTuple -> this.findTopMostParent(parentTuple.getParentId()))
                .orElse(processId);
    }

    @Override
    public DistributedProcessTracker.DistributedLock lock(UUID processId) {
        // Locking the root instead of the given id makes sibling subprocesses and their parent
        // wait on one another.
        var id = findTopMostParent(processId);
        var lock = redissonClient.getLock("pfw_lock_" + id);
        log.debug("Acquiring lock for {} ({})", id, lock.getHoldCount());
        // Blocks until the lock is acquired, and the timer records only that wait; the lease is
        // lockTimeout seconds.
        lockAcquisitionTimer.record(() -> lock.lock(lockTimeout, TimeUnit.SECONDS));
        // The handle carries the root id, not the caller's id, and it is built after the wait, so
        // acquiredAt marks the moment the lock was obtained.
        return SimpleDistributedLock.builder().lock(lock).processId(id).build();
    }

    @Override
    public void unlock(DistributedProcessTracker.DistributedLock distributedLock) {
        // A null handle makes unlock a no-op, so callers can release a lock that was never taken.
        if(distributedLock == null) {
            return;
        }
        log.debug("Releasing lock for {} ({}).", distributedLock.getProcessId(), ((RLock) distributedLock.getLock()).getHoldCount());
        // The lock is looked up again by name and released only if this thread holds it; one that
        // another thread holds or that has already expired through its lease produces only a
        // warning, and no held time is recorded.
        if(redissonClient.getLock(((RLock) distributedLock.getLock()).getName()).isHeldByCurrentThread()) {
            distributedLock.getLock().unlock();
            log.debug("Released lock for {} ({}).", distributedLock.getProcessId(), ((RLock) distributedLock.getLock()).getHoldCount());
            // The held time is the current epoch millis minus acquiredAt; for example, acquired at
            // 1000 and released at 1250 records 250 ms.
            lockHeldTimer.record(System.currentTimeMillis() - distributedLock.getAcquiredAt().toEpochMilli(), TimeUnit.MILLISECONDS);
        } else {
            log.warn("Unable to release lock for {} ({}), it's not held by this thread.", distributedLock.getProcessId(), ((RLock) distributedLock.getLock()).getHoldCount());
        }
    }

    /*
        The deprecated map-based accessors remain alongside the per-key bucket storage used for
        steps and processes.
     */
    @Deprecated
    protected RMapCache<UUID, StepRecord> getStepsMap() {
        // A single map holding every step under a fixed name; getStep and updateStep use per-step
        // buckets instead.
        return getMapCache("pfw_steps");
    }

    @Override
    protected StepRecord getStep(UUID stepId) {
        final RBucket<StepRecord> bucket = redissonClient.getBucket(STEP_KEY_FORMAT.formatted(stepId), codec);
        // A missing or expired bucket gives null, so callers must treat null as "no such step".
        if(bucket.isExists()) {
            return bucket.get();
        }
        return null;
    }

    @Override
    protected void updateStep(UUID stepId, StepRecord stepRecord, long timeToLive, TimeUnit timeUnit) {
        final RBucket<StepRecord> bucket = redissonClient.getBucket(STEP_KEY_FORMAT.formatted(stepId), codec);
        // The expiry is converted through ChronoUnit, so 48 with HOURS sets a 48-hour expiry, and
        // each write resets it.
        bucket.set(stepRecord, Duration.of(timeToLive, timeUnit.toChronoUnit()));
    }

    @Override
    protected void removeStep(UUID stepId) {
        final RBucket<StepRecord> bucket = redissonClient.getBucket(STEP_KEY_FORMAT.formatted(stepId), codec);
        // The delete runs only if the key exists, so removing an unknown step does nothing.
        if(bucket.isExists()) {
            bucket.delete();
        }
    }

    @Override
    protected RMapCache<UUID, ParentTuple> getStepToParentMap() {
        return getMapCache("pfw_step_to_parent");
    }

    @Deprecated
    protected RMapCache<UUID, ProcessRecord> getProcessMap() {
        return getMapCache("pfw_process");
    }

    @Override
    protected ProcessRecord getProcess(UUID processId) {
        final RBucket<ProcessRecord> processData = redissonClient.getBucket(PROCESS_KEY_FORMAT.formatted(processId), codec);
        if(processData.isExists()) {
            return processData.get();
        }
        return null;
    }

    @Override
    protected ProcessRecord updateProcess(UUID processId, ProcessRecord processRecord, long timeToLive, TimeUnit timeUnit) {
        final RBucket<ProcessRecord> bucket = redissonClient.getBucket(PROCESS_KEY_FORMAT.formatted(processId), codec);
        bucket.set(processRecord, Duration.of(timeToLive, timeUnit.toChronoUnit()));
        // Reads the record back after the write and returns that stored value, which costs one
        // more round trip.
        return bucket.get();
    }

    @Override
    protected void removeProcess(UUID processId) {
        final RBucket<ProcessRecord> processData = redissonClient.getBucket(PROCESS_KEY_FORMAT.formatted(processId), codec);
        if(processData.isExists()) {
            processData.delete();
        }
    }

    @Override
    protected RMapCache<UUID, ParentTuple> getParallelStepToParentStepMap() {
        return getMapCache("pfw_parallel_to_parent");
    }

    @Override
    protected RMapCache<UUID, ParentTuple> getSequentialStepToParentStepMap() {
        return getMapCache("pfw_sequential_to_parent");
    }

    @Override
    protected RMapCache<UUID, ParentTuple> getSubprocessToParentMap() {
        return getMapCache("pfw_subprocess_to_parent");
    }

    @Override
    protected RMapCache<UUID, String> getStatusMap() {
        // Status strings are stored by id in one shared map cache.
        return getMapCache("pfw_status");
    }

    /**
     * Every map cache uses the shared codec and a fixed name, so all instances connected to the
     * same Redis share these maps.
     */
    private <K, T> RMapCache<K, T> getMapCache(String name) {
        return redissonClient.getMapCache(name, codec);
    }

    /**
     * An immutable handle holding the Redisson lock, the root process id and the instant the lock
     * was obtained.
     */
    @lombok.Value
    @Builder
    @AllArgsConstructor
    public static class SimpleDistributedLock implements DistributedProcessTracker.DistributedLock {
        Lock lock;
        UUID processId;
        Instant acquiredAt = Instant.now();
    }


}
