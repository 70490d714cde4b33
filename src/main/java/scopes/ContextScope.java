/*
 * Resolves the executor once, when built, from the SchedulerDispatcher element of the context.
 */
package scopes;

import coroutines.TaskContext;
import dispatch.SchedulerDispatcher;

import java.util.concurrent.ExecutorService;

/**
 * Where the credential store's work runs: the executor of the context's dispatcher.
 */
public final class ContextScope {
    public final ExecutorService executor;

    public ContextScope(TaskContext context) {
        // A context without a dispatcher gives null from get, and this line then throws
        // NullPointerException.
        executor = ((SchedulerDispatcher) context.get(SchedulerDispatcher.class)).scheduler.executor;
    }
}
