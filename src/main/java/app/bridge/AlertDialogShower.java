/*
 * Shows the stored alert dialog fragment on the stored fragment manager under the tag
 * "alertDialog" when run, so the showing can be handed off as a Runnable and done later.
 */
package app.bridge;

import android.app.FragmentManager;

public final class AlertDialogShower implements Runnable {

    public final BaseActivity.AlertDialogFragment dialog;
    public final FragmentManager fragmentManager;

    public AlertDialogShower(BaseActivity.AlertDialogFragment dialog, FragmentManager fragmentManager) {
        this.dialog = dialog;
        this.fragmentManager = fragmentManager;
    }

    @Override
    public final void run() {
        FragmentManager manager = this.fragmentManager;
        this.dialog.show(manager, "alertDialog");
    }
}
