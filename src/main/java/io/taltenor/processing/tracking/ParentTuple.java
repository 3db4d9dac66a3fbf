package io.taltenor.processing.tracking;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Links a subprocess or a collection item to its parent: the parent id and the step id.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ParentTuple {
    private UUID parentId;
    private UUID stepId;
}
