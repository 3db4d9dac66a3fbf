package io.taltenor.processing.example;

import io.taltenor.processing.ProcessResult;
import io.taltenor.processing.stereotypes.CollectionArg;
import io.taltenor.processing.stereotypes.Next;
import io.taltenor.processing.stereotypes.Process;
import io.taltenor.processing.stereotypes.Step;

import java.util.List;

/**
 * Runs its each step once per item, in parallel or in sequence; an item starting with "bad" throws, one starting
 * with "pause" pauses.
 */
@Process(name = "collection")
public class CollectionProcess {

    @Next("each")
    public ProcessResult<String> start(List<String> items, boolean parallel, boolean ignoreFailures) {
        return parallel
                ? ProcessResult.parallel(items).ignoreFailures(ignoreFailures).build()
                : ProcessResult.sequential(items).ignoreFailures(ignoreFailures).build();
    }

    @Next("end")
    public ProcessResult<String> each(@CollectionArg String item) {
        if (item.startsWith("bad")) {
            throw new IllegalArgumentException(item);
        }
        return item.startsWith("pause")
                ? ProcessResult.pause()
                : ProcessResult.value(item + " on " + Thread.currentThread().getName()).success();
    }

    @Step
    public boolean end() {
        return true;
    }
}
