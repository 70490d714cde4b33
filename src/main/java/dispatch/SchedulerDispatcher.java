/*
 * A context element, under its class as key, that carries a TaskScheduler; ContextScope finds it
 * with get(SchedulerDispatcher.class) to reach the executor.
 */
package dispatch;

import concurrency.TaskScheduler;
import coroutines.TaskContext;

/**
 * The context element naming the scheduler the work runs on; its key is its class.
 */
public final class SchedulerDispatcher extends TaskContext {
    public final TaskScheduler scheduler;

    public SchedulerDispatcher(TaskScheduler scheduler) {
        super(SchedulerDispatcher.class);
        this.scheduler = scheduler;
    }
}
