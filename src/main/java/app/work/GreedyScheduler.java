package app.work;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.workmodel.WorkSpec;

/**
 * Scheduler that takes work as soon as it is handed over.
 */
public final class GreedyScheduler {
    public final List<WorkSpec> scheduled = Collections.synchronizedList(new ArrayList<WorkSpec>());

    public final void schedule(WorkSpec... workSpecs) {
        Collections.addAll(scheduled, workSpecs);
    }
}
