package io.taltenor.processing.twoends;

import io.taltenor.processing.stereotypes.Next;
import io.taltenor.processing.stereotypes.Process;
import io.taltenor.processing.stereotypes.Step;

/**
 * Starts at order or at refund, each with a last step of its own: startup must go on.
 */
@Process
public class TwoEndsProcess {

    @Next("ship")
    public boolean order(String name) {
        return true;
    }

    @Step
    public boolean ship(String name) {
        return true;
    }

    @Next("repay")
    public boolean refund(String name) {
        return true;
    }

    @Step
    public boolean repay(String name) {
        return true;
    }
}
