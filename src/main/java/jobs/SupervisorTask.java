package jobs;

import androidx.lifecycle.l0_2;

import coroutines.TaskContext;

/**
 * The context element of the task that owns the work, kept under the key l0_2.h. The store's work
 * is never cancelled, so the parent is not kept.
 */
public final class SupervisorTask extends TaskContext {
    public SupervisorTask(SupervisorTask parent) {
        super(l0_2.h);
    }
}
