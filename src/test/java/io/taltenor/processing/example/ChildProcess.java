package io.taltenor.processing.example;

import io.taltenor.processing.ProcessResult;
import io.taltenor.processing.stereotypes.Next;
import io.taltenor.processing.stereotypes.Process;
import io.taltenor.processing.stereotypes.Step;

/**
 * Run by the parent process as its subprocess: fails for a name starting with "fail", throws for "throw".
 */
@Process(name = "child")
public class ChildProcess {

    @Next("check")
    public ProcessResult<String> run(String name) {
        return ProcessResult.value("child of " + name).success();
    }

    @Step
    public boolean check(String name) {
        if (name.equals("throw")) {
            throw new IllegalStateException("child threw");
        }
        return !name.startsWith("fail");
    }
}
