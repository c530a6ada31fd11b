/*
 * Sets one volume on every active SoundManager player and stores it as the manager's current
 * volume. Both happen under the manager's lock, so the stored volume and the players' volumes
 * change together. The left and right channels get the same value.
 */
package app.bridge;

import android.media.MediaPlayer;

import java.util.Collection;

public final class VolumeSetTask implements Runnable {

    public final SoundManager soundManager;
    public final float volume;

    public VolumeSetTask(SoundManager soundManager, float volume) {
        this.soundManager = soundManager;
        this.volume = volume;
    }

    @Override
    public final void run() {
        synchronized (this.soundManager.lock) {
            Collection<SoundManager.SoundEntry> values = this.soundManager.activePlayers.values();
            for (SoundManager.SoundEntry sound : values) {
                // Null entries and entries without a player are skipped, but the stored volume is
                // updated regardless.
                if (sound != null) {
                    MediaPlayer player = sound.player;
                    if (player != null) {
                        float v = this.volume;
                        player.setVolume(v, v);
                    }
                }
            }
            this.soundManager.volume = this.volume;
        }
    }
}
