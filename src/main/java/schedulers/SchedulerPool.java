/*
 * Holds the shared io TaskScheduler, created once when the class is first used.
 */
package schedulers;

import concurrency.TaskScheduler;

import java.util.concurrent.Executors;

/**
 * Shared schedulers.
 */
public final class SchedulerPool {
    // For blocking file work: a cached pool of daemon threads, so idle threads never keep the
    // process alive.
    public static final TaskScheduler io = new TaskScheduler(Executors.newCachedThreadPool(runnable -> {
        // Every thread is named io; the cached pool reuses idle threads and drops them after its
        // idle timeout.
        Thread thread = new Thread(runnable, "io");
        thread.setDaemon(true);
        return thread;
    }));
}
