/*
 * Starts a sound once its MediaPlayer is prepared. The player is registered with the owning
 * SoundManager under the "identifier" parameter, playback begins, and a started notification
 * carrying the original parameters is posted. A looping sound also gets a one-minute stop.
 */
package app.bridge;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import app.geo.NotificationCenter;

public final class AudioPreparedListener implements MediaPlayer.OnPreparedListener {
    public final SoundManager owner;
    public final Map params;

    public AudioPreparedListener(SoundManager owner, HashMap params) {
        this.owner = owner;
        this.params = params;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        SoundManager.SoundEntry se = new SoundManager.SoundEntry();
        se.player = mp;
        se.path = (String) this.params.get("identifier");
        se.options = this.params;
        synchronized (this.owner.lock) {
            this.owner.activePlayers.put(se.path, se);
        }
        mp.start();
        NotificationCenter.defaultCenter.postNotificationWith(se.path, "jp.co.belsabex.hubea.media.audio.started", this.params);
        if (mp.isLooping()) {
            // After 60000 ms on the main thread, a stop for this identifier is posted to the sound
            // handler thread, but only if the manager still has any active player, not necessarily
            // this one.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    AudioPreparedListener audioPreparedListener = AudioPreparedListener.this;
                    SoundManager soundManager = audioPreparedListener.owner;
                    String str = (String) audioPreparedListener.params.get("identifier");
                    if (soundManager.getActiveCount() > 0) {
                        new Handler(soundManager.handlerThread.getLooper()).post(new SoundStopTask(soundManager, str));
                    }
                }
            }, 60000);
        }
    }
}
