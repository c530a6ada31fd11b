/*
 * Stops the sound registered under one key, under the manager's lock. If the sound is still
 * playing, it also announces the stop, and it then removes the key from the active map.
 */
package app.bridge;

import android.media.MediaPlayer;

import app.geo.NotificationCenter;

public final class SoundStopTask implements Runnable {
    public final SoundManager manager;
    public final String soundKey;

    public SoundStopTask(SoundManager manager, String id) {
        this.manager = manager;
        this.soundKey = id;
    }

    @Override
    public void run() {
        synchronized (manager.lock) {
            SoundManager.SoundEntry entry = (SoundManager.SoundEntry) manager.activePlayers.get(soundKey);
            if (entry != null) {
                MediaPlayer mp = entry.player;
                if (mp != null && mp.isPlaying()) {
                    entry.player.stop();
                    NotificationCenter.defaultCenter.postNotificationWith(
                        entry.path, "jp.co.belsabex.hubea.media.audio.stopped", entry.options);
                }
                // The entry is removed even when its player is null or already stopped, so a
                // finished sound is still cleared.
                manager.activePlayers.remove(soundKey);
            }
        }
    }
}
