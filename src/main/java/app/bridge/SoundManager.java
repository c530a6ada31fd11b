/*
 * Process-wide sound state: a lazily created singleton holds the mute flag, the volume, the active
 * MediaPlayer entries and a background HandlerThread on which volume and stop tasks run.
 * getInstance reads the starting mute flag from AnnounceStore preferences and subscribes to the
 * mute-setting and foreground notifications. A mute change applies its gain through a task on the
 * handler thread when players are active; otherwise it stores the gain in volume. Either way, it
 * then posts the new mute state. activePlayers is guarded by lock.
 */
package app.bridge;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.HashMap;
import java.util.Map;

import app.geo.NotificationCenter;

public final class SoundManager {

    /*==================================================================
     * Singleton
     *================================================================*/
    public static synchronized SoundManager getInstance() {
        // The method is synchronized, so only the first call creates and wires the instance.
        if (null == instance) {
            instance = new SoundManager();
            instance.volume = 1.0f;
            instance.muted =
                    AnnounceStore.getInstance().prefs.getBoolean("muted", false);
            instance.handlerThread = new HandlerThread("jp.co.belsabex.hubea.hdk.mediaplayer");
            instance.handlerThread.start();
            NotificationCenter center = NotificationCenter.defaultCenter;
            center.addObserver(
                    instance,
                    "onSettingNotificationChangeValueMutedNotification",
                    "jp.co.belsabex.hubea.hdk.setting.muted");
            center.addObserver(
                    instance,
                    "onUIApplicationWillEnterForegroundNotification",
                    "UIApplicationWillEnterForegroundNotification");
        }
        return instance;
    }

    /**
     * Muted Setting Changed
     */
    private void onSettingNotificationChangeValueMutedNotification(
            final Object obj, final Object nobj) {

        // A null value carries no mute state and is ignored.
        if (null == obj) {
            return;
        }

        // The desired mute state
        boolean newState = (Boolean)obj;

        // The desired gain for playing sounds
        float newGain = 0.0f;

        // True if signaling is required
        boolean doNotify = false;

        // Muting while unmuted gives gain 0, and unmuting while muted gives gain 1; both notify. A
        // request that matches the current state changes nothing.
        if (newState) {

            // Muting: the gain drops to zero
            if (!muted) {
                doNotify = true;
            }
        }
        else if (muted) {

            // Unmuting: set desired volume to 1 and post the notification
            newGain = 1.0f;
            doNotify = true;
        }

        // Avoid redundant change
        if (doNotify) {
            muted = newState;
            // Set gain on all players
            if (getActiveCount() != 0) {
                new Handler(handlerThread.getLooper()).post(new VolumeSetTask(this, newGain));
            } else {
                volume = newGain;
            }
            // The posted object is the new muted value.
            NotificationCenter.defaultCenter.postNotificationWith(
                    muted,
                    "jp.co.belsabex.hubea.media.mute.changed",
                    null);
        }
    }

    /**
     * UIApplicationWillEnterForegroundNotification
     */
    private void onUIApplicationWillEnterForegroundNotification(
            final Object obj, final Object nobj) {

        // When the app comes to the foreground, a stop task for active players is queued on the
        // handler thread.
        if (getActiveCount() > 0) {
            new Handler(handlerThread.getLooper()).post(new StopSoundsByTypeTask(this));
        }
    }

    public static final class SoundEntry {
        public MediaPlayer player;
        public String path;
        public Map<String, Object> options;
    }

    /**
     * Access goes through lock, as getActiveCount shows.
     */
    public final HashMap activePlayers = new HashMap<>();
    public final Object lock = new Object();

    public final int getActiveCount() {
        synchronized (lock) {
            return activePlayers.size();
        }
    }

    public float volume;
    public boolean muted;

    public HandlerThread handlerThread;

    public static SoundManager instance;
}
