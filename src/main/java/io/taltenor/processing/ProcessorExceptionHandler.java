package io.taltenor.processing;

import java.lang.reflect.Parameter;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Provides exception-handling methods to be invoked when a step throws an exception. These methods are assigned
 * to handle specific exceptions, meaning that different exceptions thrown by the same step may be handled differently.
 * Each method is identified by a list of Throwables and an argument list
 */
public interface ProcessorExceptionHandler {

    String getName();

    /**
     * These are the classes this handler is registered for. ProcessorAdapter rejects a second
     * handler that lists an equal class.
     */
    List<Class<? extends Throwable>> getExceptions();

    List<Parameter> getParameters();

    /**
     * The throwable is made available to the handler method's parameters under the "__throwable__"
     * key.
     */
    ProcessResult<Object> execute(UUID processId, Throwable throwable, Map<String, Object> arguments);

}
