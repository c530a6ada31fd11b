/*
 * Creates threads for the heartbeat executor, each with the same fixed name; the runnable is
 * passed through unchanged.
 */
package app.heartbeat;

import java.util.concurrent.ThreadFactory;

/**
 * Names the heartbeat executor's thread.
 */
public final class HeartBeatThreadFactory implements ThreadFactory {
    @Override
    public final Thread newThread(Runnable runnable) {
        return new Thread(runnable, "heartbeat-information-executor");
    }
}
