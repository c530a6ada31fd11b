/*
 * Runnable that, when run, asks the ScenarioPreferenceStore singleton to sync the notification for
 * the target entry's startIndex.
 */
package app.bridge;

public final class DeferredServiceStart implements Runnable {
    public final AnnounceEntry target;

    public DeferredServiceStart(AnnounceEntry target) {
        this.target = target;
    }

    @Override
    public final void run() {
        ScenarioPreferenceStore.getInstance().syncNotification(this.target.startIndex);
    }
}
