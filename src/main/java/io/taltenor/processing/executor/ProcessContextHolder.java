package io.taltenor.processing.executor;

import io.taltenor.processing.tracking.ParentTuple;

import java.util.Optional;
import java.util.Stack;
import java.util.UUID;

/**
 * thread-local stack of parent tuples for nested process executions
 */
public class ProcessContextHolder {
    /**
     * Each thread has its own stack. Tuples pushed on one thread are not visible to another.
     */
    private static final ThreadLocal<Stack<ParentTuple>> parents = new ThreadLocal<>();

    private ProcessContextHolder() {
    }

    /**
     * return the parent id of the top stack tuple saved by {@link #push(ParentTuple)}
     *
     * @return the parent Id
     */
    public static UUID getParentId() {
        // Returns null, not an exception, when nothing has been pushed on this thread.
        return Optional.ofNullable(parents.get())
                .filter(stack -> !stack.isEmpty())
                .map(Stack::peek)
                .map(ParentTuple::getParentId)
                .orElse(null);
    }

    /**
     * return the step Id of the top stack tuple saved by {@link #push(ParentTuple)}
     *
     * @return the step Id
     */
    public static UUID getStepId() {
        return Optional.ofNullable(parents.get())
                .filter(stack -> !stack.isEmpty())
                .map(Stack::peek)
                .map(ParentTuple::getStepId)
                .orElse(null);
    }

    /**
     * save the given tuple at the top of stored tuples in the "parents" attribute
     */
    protected static void push(ParentTuple tuple) {
        // The stack is created on the first push on a thread and stored in the thread-local.
        Optional.ofNullable(parents.get()).orElseGet(() -> {
            Stack<ParentTuple> stack = new Stack<>();
            parents.set(stack);
            return stack;
        }).push(tuple);
    }

    /**
     * remove the latest stored tuple from "parents", clearing the thread-local once the stack is empty
     *
     * @return the removed tuple
     */
    protected static Optional<ParentTuple> pop() {
        // Popping with no stack, or an empty one, returns Optional.empty() and changes nothing.
        if (parents.get() == null || parents.get().isEmpty()) return Optional.empty();

        ParentTuple parent = parents.get().pop();

        // The thread-local is removed once the stack empties, so a thread keeps no empty stack.
        // The next push creates a new one.
        if (parents.get().isEmpty()) parents.remove();

        return Optional.of(parent);
    }

    /**
     * return the top stack tuple saved by {@link #push(ParentTuple)}
     * without removing it
     */
    protected static Optional<ParentTuple> peek() {
        return Optional.ofNullable(parents.get())
                .filter(stack -> !stack.isEmpty())
                .map(Stack::peek);
    }
}
