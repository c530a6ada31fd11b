/*
 * Runnable that logs a scheduling message for its WorkSpec's id. It then passes the WorkSpec to
 * the tracker's GreedyScheduler.
 */
package app.work;

import app.logging.Logger;
import app.workmodel.WorkSpec;

public final class ScheduleWorkTask
        implements Runnable {
    public final WorkSpec workSpec;
    public final DelayedWorkTracker tracker;

    public ScheduleWorkTask(DelayedWorkTracker delayedWorkTracker, WorkSpec workSpec) {
        this.tracker = delayedWorkTracker;
        this.workSpec = workSpec;
    }

    @Override
    public void run() {
        Logger logger = Logger.get();
        int zero = DelayedWorkTracker.ZERO;
        String format = "Scheduling work %s";
        Object[] args = new Object[]{this.workSpec.id};
        String.format(format, args);
        logger.log();
        // Scheduling happens on whatever thread runs this task, through the scheduler the tracker
        // was built with.
        this.tracker.scheduler.schedule(this.workSpec);
    }
}
