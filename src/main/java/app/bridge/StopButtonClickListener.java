/*
 * Stop-button click handler: when SoundManager reports active sounds, posts a MediaStopTask to
 * SoundManager's handler thread rather than running it on the UI thread.
 */
package app.bridge;

import android.os.Handler;
import android.view.View;

public final class StopButtonClickListener implements View.OnClickListener {
    @Override
    public void onClick(View view) {
        SoundManager sc = SoundManager.getInstance();
        if (0 != sc.getActiveCount() ) {
            Handler h = new Handler(sc.handlerThread.getLooper());
            h.post(new MediaStopTask(sc));
        }
    }
}
