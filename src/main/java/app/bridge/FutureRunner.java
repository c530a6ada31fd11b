/*
 * Runs a FutureTask as a Runnable, so getCurrentUrl can post it to the UI thread and wait.
 */
package app.bridge;

import java.util.concurrent.FutureTask;

public final class FutureRunner implements Runnable {
    public final FutureTask task;

    public FutureRunner(FutureTask task) {
        this.task = task;
    }

    public final void run() {
        task.run();
    }
}
