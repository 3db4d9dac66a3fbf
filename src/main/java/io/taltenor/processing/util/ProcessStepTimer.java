/*
 * Lazily registers one Micrometer timer per processor and step pair under a shared meter name,
 * tagged with both names, and caches it for later calls.
 */
package io.taltenor.processing.util;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Timer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class ProcessStepTimer {

    private final String name;
    private final MeterRegistry registry;
    private final Map<String, Timer> timers = new ConcurrentHashMap<>();

    public Timer getTimer(String processorName, String stepName) {
        // Same key scheme as the counters: the processor and step names joined by "|~|".
        final String key = processorName + "|~|" + stepName;
        // The lock-free check serves cached timers; the repeated check under the lock ensures only
        // one thread creates and stores each new timer.
        if(!timers.containsKey(key)) {
            synchronized (timers) {
                if(!timers.containsKey(key)) {
                    final var timer = Timer.builder(name)
                            .tag("processorName", processorName)
                            .tag("stepName", stepName)
                            .register(registry);
                    timers.put(key, timer);
                }
            }
        }
        return timers.get(key);
    }
}
