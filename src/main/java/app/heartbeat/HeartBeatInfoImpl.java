/*
 * Turns two once-a-day heartbeat checks into a code. Each call records the current time under
 * "fire-installations-id" and "fire-global" through a shared HeartBeatRecorder, which the lazy
 * provider obtains on first use.
 */
package app.heartbeat;

import android.content.Context;

import app.inject.LazyProvider;
import app.provider.Provider;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class HeartBeatInfoImpl implements HeartBeatInfo {
    public static final HeartBeatThreadFactory threadFactory = new HeartBeatThreadFactory();
    public final Provider<HeartBeatRecorder> heartBeatRecorder;

    public HeartBeatInfoImpl(Context context) {
        LazyProvider heartBeatRecorderProvider = new LazyProvider<>(new HeartBeatProvider(context));
        new ThreadPoolExecutor(0, 1, 30L, TimeUnit.SECONDS, new LinkedBlockingQueue(), threadFactory);
        this.heartBeatRecorder = heartBeatRecorderProvider;
    }

    @Override
    public final int getHeartBeatCode() {
        long currentTimeMillis = System.currentTimeMillis();
        // recordHeartBeat returns true only when the key is new or its last stored time falls on
        // another formatted day, and it stores the new time in that case.
        boolean shouldLogHeartBeat = this.heartBeatRecorder.get().recordHeartBeat("fire-installations-id", currentTimeMillis);
        HeartBeatRecorder heartBeatRecorder = this.heartBeatRecorder.get();
        boolean shouldLogGlobalHeartBeat;
        synchronized (heartBeatRecorder) {
            shouldLogGlobalHeartBeat = heartBeatRecorder.recordHeartBeat("fire-global", currentTimeMillis);
        }
        // The codes are: both due gives 4, only the global key 3, only the per-ID key 2, neither
        // 1. A call that is the first of the day for both keys yields 4.
        if (shouldLogHeartBeat && shouldLogGlobalHeartBeat) {
            return 4;
        }
        if (shouldLogGlobalHeartBeat) {
            return 3;
        }
        return shouldLogHeartBeat ? 2 : 1;
    }
}
