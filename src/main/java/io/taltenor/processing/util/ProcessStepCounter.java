/*
 * Lazily registers one Micrometer counter per processor and step pair under a shared meter name,
 * tagged with both names, and caches it for later calls.
 */
package io.taltenor.processing.util;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class ProcessStepCounter {

    private final String name;
    private final MeterRegistry registry;
    private final Map<String, Counter> counters = new ConcurrentHashMap<>();

    public Counter getCounter(String processorName, String stepName) {
        // The composite key joins the two names with a separator, e.g. "billing|~|charge".
        final String key = processorName + "|~|" + stepName;
        // The first check skips locking once a counter exists; the second check, inside the lock,
        // stops two threads that both missed from each building and storing a counter.
        if(!counters.containsKey(key)) {
            synchronized (counters) {
                if(!counters.containsKey(key)) {
                    final var counter = Counter.builder(name)
                            .tag("processorName", processorName)
                            .tag("stepName", stepName)
                            .register(registry);
                    counters.put(key, counter);
                }
            }
        }
        return counters.get(key);
    }
}
