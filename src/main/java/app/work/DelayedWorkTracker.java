/*
 * Holds the GreedyScheduler, the Handler stored as alarmManager and a map for runnables that
 * starts empty. ZERO is a constant 0 that ScheduleWorkTask reads.
 */
package app.work;

import android.os.Handler;

import java.util.HashMap;

import app.logging.Logger;

public final class DelayedWorkTracker {
    public static final int ZERO;
    public final GreedyScheduler scheduler;
    public final HashMap runnables;
    public final Handler alarmManager;

    static {
        ZERO = 0;
        Logger.tagWithPrefix("DelayedWorkTracker");
    }

    public DelayedWorkTracker(GreedyScheduler greedyScheduler, Handler alarmManager) {
        this.scheduler = greedyScheduler;
        this.alarmManager = alarmManager;
        this.runnables = new HashMap();
    }

}
