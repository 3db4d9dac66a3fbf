/*
 * Describes one step of a process: its names, declared signature and successor, and running it
 * from a map of named properties.
 */
package io.taltenor.processing;

import java.lang.reflect.Parameter;
import java.util.List;
import java.util.Map;

public interface ProcessorStep {
    String getMethodName();

    String getStepName();

    String getDescription();

    String getNext();

    boolean isUpdatesMetadata();

    List<Parameter> getParameters();

    Class<?> getReturnType();

    Object execute(Map<String, Object> properties);
}
