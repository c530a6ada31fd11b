/*
 * Stops every SoundManager sound that is currently playing. Under the manager's lock it walks the
 * active players. Each playing one is stopped, a stopped notification carrying the sound's path
 * and options is posted, and the entry is dropped from the map.
 */
package app.bridge;

import android.media.MediaPlayer;

import app.geo.NotificationCenter;

import java.util.Iterator;
import java.util.Map;

public final class MediaStopTask implements Runnable {

    public final SoundManager soundManager;

    public MediaStopTask(SoundManager soundManager) {
        this.soundManager = soundManager;
    }

    @Override
    public final void run() {
        synchronized (this.soundManager.lock) {
            Iterator<Map.Entry<String, SoundManager.SoundEntry>> it =
                    this.soundManager.activePlayers.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, SoundManager.SoundEntry> entry = it.next();
                SoundManager.SoundEntry sound = entry.getValue();
                if (sound != null) {
                    MediaPlayer player = sound.player;
                    if (player != null && player.isPlaying()) {
                        sound.player.stop();
                        NotificationCenter.defaultCenter.postNotificationWith(
                                sound.path,
                                "jp.co.belsabex.hubea.media.audio.stopped",
                                sound.options);
                        // Removing through the iterator lets the map shrink during the loop
                        // without a ConcurrentModificationException. Entries that are null or not
                        // playing stay in the map.
                        it.remove();
                    }
                }
            }
        }
    }
}
