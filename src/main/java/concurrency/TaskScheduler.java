/*
 * Wraps one ExecutorService; SchedulerDispatcher carries it in a context, and ContextScope reads
 * its executor to run the store's work.
 */
package concurrency;

import java.util.concurrent.ExecutorService;

/**
 * The threads the credential store's work runs on.
 */
public final class TaskScheduler {
    public final ExecutorService executor;

    public TaskScheduler(ExecutorService executor) {
        this.executor = executor;
    }
}
