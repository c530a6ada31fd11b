/*
 * Supplies the single process-wide HeartBeatRecorder, building it from this provider's context on
 * the first get.
 */
package app.heartbeat;

import android.content.Context;

import app.provider.Provider;

public final class HeartBeatProvider implements Provider {
    public final Context context;
    public HeartBeatProvider(Context context) {
        this.context = context;
    }
    @Override
    public final Object get() {
        Context context = this.context;
        HeartBeatRecorder heartBeatRecorder = HeartBeatRecorder.instance;
        // Locking on the class makes concurrent first calls build only one recorder; later calls
        // return that one, whatever context this provider holds.
        synchronized (HeartBeatRecorder.class) {
            if (HeartBeatRecorder.instance == null) {
                HeartBeatRecorder.instance = new HeartBeatRecorder(context);
            }
            heartBeatRecorder = HeartBeatRecorder.instance;
        }
        return heartBeatRecorder;
    }
}
