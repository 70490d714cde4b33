/*
 * A context element stored under the one shared KEY object, so plus with another SupervisorTask
 * replaces this one.
 */
package jobs;

import coroutines.TaskContext;

/**
 * The context element of the task that owns the work, kept under the key KEY. The store's work
 * is never cancelled, so the parent is not kept.
 */
public final class SupervisorTask extends TaskContext {
    /**
     * A single identity object, so the context map finds it only by this exact reference.
     */
    public static final Object KEY = new Object();

    public SupervisorTask(SupervisorTask parent) {
        super(KEY);
    }
}
