package io.taltenor.processing.broken.parameter;

import io.taltenor.processing.stereotypes.Next;
import io.taltenor.processing.stereotypes.Process;
import io.taltenor.processing.stereotypes.Step;

/**
 * Has a step needing a parameter that the start step does not have: startup must stop.
 */
@Process
public class MissingParameterProcess {

    @Next("next")
    public boolean start(String name) {
        return true;
    }

    @Step
    public boolean next(String name, int count) {
        return true;
    }
}
