package com.nordedex.geneious.common.privateapi;

/**
 * Whether the current thread is re-running an operation to propagate a parent's changes through its
 * active links to its descendants. The documents that the re-run operation produces only carry the
 * new content over to the existing descendants; they are not saved themselves.
 */
public final class PropagationState {

    /**
     * Per thread and false by default. A thread left at true absorbs all its saves until set back
     * to false.
     */
    private static final ThreadLocal<Boolean> propagating = ThreadLocal.withInitial(() -> Boolean.FALSE);

    private PropagationState() {
    }

    public static void setPropagating(boolean isPropagating) {
        propagating.set(isPropagating);
    }

    /**
     * @return true while the current thread re-runs an operation for an active link
     */
    public static boolean isPropagating() {
        return propagating.get();
    }
}
