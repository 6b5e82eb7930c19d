/* Stand-in for Paper's ScheduledTask, not the real one: only what the plugin calls. */
package io.papermc.paper.threadedregions.scheduler;

/** A task that a scheduler runs. */
public interface ScheduledTask {

    /** Keeps the task from running again. */
    CancelledState cancel();

    /** How a cancel ended. */
    enum CancelledState { CANCELLED_BY_CALLER }
}
