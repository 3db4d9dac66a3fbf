package io.taltenor.processing.example;

import io.taltenor.processing.ProcessResult;
import io.taltenor.processing.stereotypes.CollectionArg;
import io.taltenor.processing.stereotypes.Next;
import io.taltenor.processing.stereotypes.Process;
import io.taltenor.processing.stereotypes.Step;

import java.util.List;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;

/**
 * Runs its each step once per item, in parallel or in sequence; an item starting with "bad" throws, one starting
 * with "pause" pauses, and two starting with "meet" wait for each other.
 */
@Process(name = "collection")
public class CollectionProcess {

    private static final CyclicBarrier MEETING = new CyclicBarrier(2);

    @Next("each")
    public ProcessResult<String> start(List<String> items, boolean parallel, boolean ignoreFailures) {
        return parallel
                ? ProcessResult.parallel(items).ignoreFailures(ignoreFailures).build()
                : ProcessResult.sequential(items).ignoreFailures(ignoreFailures).build();
    }

    @Next("end")
    public ProcessResult<String> each(@CollectionArg String item) throws Exception {
        if (item.startsWith("bad")) {
            throw new IllegalArgumentException(item);
        }
        if (item.startsWith("meet")) {
            MEETING.await(5, TimeUnit.SECONDS);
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
