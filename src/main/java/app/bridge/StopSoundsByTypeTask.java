/*
 * Walks the manager's active sounds under its lock and stops each playing one whose options give
 * play type 2. For each, it posts the audio-stopped notification and removes the entry through the
 * iterator. Entries with null values, null players or players that are not playing are left in
 * place.
 */
package app.bridge;

import android.media.MediaPlayer;

import app.geo.NotificationCenter;

import java.util.Iterator;
import java.util.Map;

public final class StopSoundsByTypeTask implements Runnable {
    public final SoundManager manager;
    public final int playType;

    public StopSoundsByTypeTask(SoundManager manager) {
        this.manager = manager;
        // The type is fixed at 2, since the constructor takes no type argument.
        this.playType = 2;
    }

    @Override
    public void run() {
        synchronized (manager.lock) {
            Iterator it = manager.activePlayers.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                SoundManager.SoundEntry se = (SoundManager.SoundEntry) entry.getValue();
                if (se != null) {
                    MediaPlayer mp = se.player;
                    // Only the playing players whose soundPlayType equals playType are stopped,
                    // announced and removed; the rest play on.
                    if (mp != null && mp.isPlaying()) {
                        // Check if this entry matches the requested type
                        if (((Integer) se.options.get("soundPlayType")).intValue() == playType) {
                            se.player.stop();
                            NotificationCenter.defaultCenter.postNotificationWith(
                                se.path, "jp.co.belsabex.hubea.media.audio.stopped", se.options);
                            // Removing through the iterator rather than the map keeps the walk
                            // valid while entries are deleted.
                            it.remove();
                        }
                    }
                }
            }
        }
    }
}
