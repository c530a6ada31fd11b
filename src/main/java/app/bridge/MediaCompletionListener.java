/*
 * Releases a finished, non-looping MediaPlayer from SoundManager's bookkeeping. Under the
 * manager's lock, it finds the entry holding that player, posts the audio-stopped notification
 * with the entry's path and options, and drops the entry from the active map.
 */
package app.bridge;

import android.media.MediaPlayer;

import app.geo.NotificationCenter;

import java.util.Iterator;
import java.util.Map;

public final class MediaCompletionListener
        implements MediaPlayer.OnCompletionListener {
    public final SoundManager manager;

    public MediaCompletionListener(SoundManager manager) {
        this.manager = manager;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp.isLooping()) return;
        // Returns without taking the lock when the manager reports no active sounds.
        if (manager.getActiveCount() <= 0) return;
        synchronized (manager.lock) {
            Iterator<Map.Entry<String, SoundManager.SoundEntry>> it =
                manager.activePlayers.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, SoundManager.SoundEntry> entry = it.next();
                SoundManager.SoundEntry se = entry.getValue();
                if (se == null || se.player != mp) continue;
                NotificationCenter.defaultCenter.postNotificationWith(
                    se.path, "jp.co.belsabex.hubea.media.audio.stopped", se.options);
                it.remove();
                // Stops after the first entry that holds this player.
                break;
            }
        }
    }
}
