/*
 * Mutable record of one process run, with generated getters, setters, builder and constructors;
 * ProcessInspector builds it with status NEW, a copy of the start arguments and an empty step id
 * list.
 */
package io.taltenor.processing.tracking;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The tracked state of a process run.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ProcessRecord {
    private UUID id;
    private String processorName;
    private ProcessStepStatus status;
    /**
     * ProcessInspector fills this from the processor's description and leaves description unset,
     * so description can be null on a new record.
     */
    private String descriptionExpression;
    private String description;
    private Map<String, Object> args;
    private List<UUID> stepIds;
    private Object payload;
    private Date started;
    private Date finished;
}
