// Stand-in for Folia's ScheduledTask: only what cm.chunkManager.utils.Scheduler calls.
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {

    CancelledState cancel();

    enum CancelledState { CANCELLED_BY_CALLER, ALREADY_EXECUTED }
}
