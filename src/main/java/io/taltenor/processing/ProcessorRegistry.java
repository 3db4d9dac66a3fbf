/*
 * Holds process beans by name so they can be looked up later.
 */
package io.taltenor.processing;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * Acts as a map for registered process beans
 */
@Slf4j
@Component
public class ProcessorRegistry {

    private final Map<String, Processor<?>> processors = new HashMap<>();

    public void add(Processor<?> processor) {
        log.debug("Adding processor {}", processor.getName());
        // A second processor with the same name replaces the first.
        processors.put(processor.getName(), processor);
    }

    public Processor<?> get(String name) {
        // Returns null for an unknown name.
        return processors.get(name);
    }

    public Set<String> names() {
        // Returns the live key set of the map, not a copy.
        return processors.keySet();
    }

}
