package io.taltenor.processing.example;

import io.taltenor.processing.ProcessResult;
import io.taltenor.processing.stereotypes.Next;
import io.taltenor.processing.stereotypes.Process;
import io.taltenor.processing.stereotypes.ResultArg;
import io.taltenor.processing.stereotypes.Step;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Runs the child process as a subprocess of its delegate step, then goes on with the child's result; its failure
 * handler recovers from a failed child whose name ends with "recover".
 */
@Process(name = "parent")
public class ParentProcess {

    /** What the steps after the subprocess and the subprocess handlers saw */
    public static final List<String> SEEN = new CopyOnWriteArrayList<>();

    @Autowired
    private ChildProcess child;

    @Next("delegate")
    public ProcessResult<String> start(String name) {
        return ProcessResult.value(name).success();
    }

    @Next("after")
    public ProcessResult<String> delegate(String name) {
        return ProcessResult.<String>subprocess(() -> child.run(name))
                .onFailure("childFailed")
                .onException("childThrew")
                .build();
    }

    @Step
    public String after(@ResultArg String childResult) {
        SEEN.add("after " + childResult);
        return childResult;
    }

    public ProcessResult<String> childFailed(String name) {
        SEEN.add("failed " + name);
        return name.endsWith("recover") ? ProcessResult.value(name).success() : ProcessResult.fail();
    }

    public ProcessResult<String> childThrew(String name, Throwable throwable) {
        SEEN.add("threw " + throwable.getMessage());
        return ProcessResult.fail();
    }
}
