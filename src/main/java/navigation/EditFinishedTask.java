package navigation;

import android.app.Activity;

/**
 * Closes the screen whose editing has ended (posted by HUISetUserLocationFragment.finishEdit).
 */
public final class EditFinishedTask implements Runnable {
    private final Activity activity;

    public EditFinishedTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // The fragment may already be detached, leaving no activity to close.
        if (activity != null) {
            activity.finish();
        }
    }
}
