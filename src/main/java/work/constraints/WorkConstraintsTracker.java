/*
 * Combines seven constraint controllers covering battery, storage and network conditions, and
 * answers whether a work id is blocked by any of them. replaceWorkSpecs detaches every controller
 * from this listener, loads the new work specs into each, then reattaches them, all under mLock.
 * reset clears each controller's ids and stops a tracker once no controller listens to it.
 * canSchedule checks each controller's last known state.
 */
package work.constraints;

import android.content.Context;

import work.controllers.BatteryChargingController;
import work.controllers.BatteryNotLowController;
import work.controllers.ConstraintController;
import work.controllers.NetworkConnectedController;
import work.controllers.NetworkMeteredController;
import work.controllers.NetworkNotRoamingController;
import work.controllers.NetworkUnmeteredController;
import work.controllers.StorageNotLowController;
import work.executor.TaskExecutor;
import work.logging.Logger2;
import work.trackers.ConstraintTracker;

import java.util.ArrayList;
import java.util.Collection;

public final class WorkConstraintsTracker implements ConstraintController.Listener {
    public static final int ZERO = 0;

    static {
        Logger2.tagWithPrefix("WorkConstraintsTracker");
    }

    public final ConstraintController<?>[] mConstraintControllers;
    public final ConstraintCallback mCallback;
    public final Object mLock;

    public WorkConstraintsTracker(Context context, TaskExecutor taskExecutor, ConstraintCallback callback) {
        Context appContext = context.getApplicationContext();
        mCallback = callback;
        // All controllers share the application context and the same task executor.
        mConstraintControllers = new ConstraintController<?>[]{
                new BatteryChargingController(appContext, taskExecutor),
                new BatteryNotLowController(appContext, taskExecutor),
                new StorageNotLowController(appContext, taskExecutor),
                new NetworkConnectedController(appContext, taskExecutor),
                new NetworkUnmeteredController(appContext, taskExecutor),
                new NetworkNotRoamingController(appContext, taskExecutor),
                new NetworkMeteredController(appContext, taskExecutor)};
        mLock = new Object();
    }

    public final void replaceWorkSpecs(Collection workSpecs) {
        synchronized (mLock) {
            // Detaching first means no controller reports to this tracker while work specs are
            // being swapped. Each detached controller gets a null listener together with its
            // current state.
            for (ConstraintController controller : mConstraintControllers) {
                if (controller.callback != null) {
                    controller.callback = null;
                    controller.updateCallback(null, controller.state);
                }
            }
            for (ConstraintController controller : mConstraintControllers) {
                controller.replace(workSpecs);
            }
            // Reattaching passes this tracker along with each controller's last known state.
            for (ConstraintController controller : mConstraintControllers) {
                if (controller.callback != this) {
                    controller.callback = this;
                    controller.updateCallback(this, controller.state);
                }
            }
        }
    }

    public final void reset() {
        synchronized (mLock) {
            for (ConstraintController controller : mConstraintControllers) {
                ArrayList workSpecIds = controller.workSpecIds;
                // Controllers with no ids are skipped, so their tracker is left running.
                if (!workSpecIds.isEmpty()) {
                    workSpecIds.clear();
                    ConstraintTracker tracker = controller.tracker;
                    // Stop the tracker once its last controller is gone.
                    synchronized (tracker.lock) {
                        if (tracker.listeners.remove(controller) && tracker.listeners.isEmpty()) {
                            tracker.stopTracking();
                        }
                    }
                }
            }
        }
    }

    public final boolean canSchedule(String id) {
        synchronized (mLock) {
            for (ConstraintController controller : mConstraintControllers) {
                Object state = controller.state;
                // A controller blocks the id only if it has seen a state, that state counts as
                // constrained, and the id is among its work specs; a null state never blocks. The
                // first blocking controller ends the check with false.
                boolean isConstrained = state != null && controller.isConstrained(state) && controller.workSpecIds.contains(id);
                if (isConstrained) {
                    Logger2 logger = Logger2.getInstance();
                    String.format("Work %s constrained by %s", id, controller.getClass().getSimpleName());
                    logger.flush();
                    return false;
                }
            }
            return true;
        }
    }
}
