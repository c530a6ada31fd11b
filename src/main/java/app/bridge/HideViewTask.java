/*
 * Removes the owner fragment's toolbar from layout when run; 8 is View.GONE, and a null toolbar is
 * skipped.
 */
package app.bridge;

import android.view.View;

public final class HideViewTask implements Runnable {

    public final BrowserFragment owner;

    public HideViewTask(BrowserFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        View v = this.owner.toolbar;
        if (v != null)
            v.setVisibility(8);
    }
}
