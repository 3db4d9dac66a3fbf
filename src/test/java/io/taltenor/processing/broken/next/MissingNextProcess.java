package io.taltenor.processing.broken.next;

import io.taltenor.processing.stereotypes.Next;
import io.taltenor.processing.stereotypes.Process;

/**
 * Names a next step that does not exist: startup must stop.
 */
@Process
public class MissingNextProcess {

    @Next("nowhere")
    public boolean start(String name) {
        return true;
    }
}
