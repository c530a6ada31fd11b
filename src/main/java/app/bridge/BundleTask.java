/*
 * Runnable that, when run, hands its stored Bundle to ScenarioPlayer.openUri, but only after
 * ScenarioPlayer.isUriJumpAllowed has accepted that same Bundle.
 */
package app.bridge;

import android.os.Bundle;

public final class BundleTask implements Runnable {
    public final ScenarioPlayer owner;
    public final Bundle bundle;

    public BundleTask(ScenarioPlayer owner, Bundle bundle) {
        this.owner = owner;
        this.bundle = bundle;
    }

    @Override
    public final void run() {
        Bundle extras;
        if (ScenarioPlayer.isUriJumpAllowed(extras = this.bundle)) {
            ScenarioPlayer.openUri(extras);
        }

    }
}
