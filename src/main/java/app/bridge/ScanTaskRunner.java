/*
 * Wraps a WalkthroughFragment, fixed at construction, so that running this object calls
 * goToNextPage on that fragment.
 */
package app.bridge;

/**
 * WalkthroughFragment の次ページへの遷移を実行するランナーです。
 */
public final class ScanTaskRunner implements Runnable {

    public ScanTaskRunner(WalkthroughFragment task) {
        this.task = task;
    }

    // --------------------------------------------------------------------------------------------

    @Override
    public void run() {
        task.goToNextPage();
    }

    // --------------------------------------------------------------------------------------------

    public final WalkthroughFragment task;
}
