package app.bridge;

import android.os.Bundle;

public final class BundleTask implements Runnable {
    public final BundleHandler owner;
    public final Bundle bundle;

    public BundleTask(BundleHandler owner, Bundle bundle) {
        this.owner = owner;
        this.bundle = bundle;
    }

    @Override
    public final void run() {
        Bundle extras;
        // The bundle's URI is opened only when isUriJumpAllowed accepts it.
        if (BundleHandler.isUriJumpAllowed(extras = this.bundle)) {
            BundleHandler.openUri(extras);
        }

    }
}
