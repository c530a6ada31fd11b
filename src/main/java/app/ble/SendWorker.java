/*
 * Sends queued TimerConfig requests one at a time as command 35, stamping each with a sequence
 * number that wraps at 256. It waits for an acknowledgement through the request's signaled flag
 * under its monitor. Retries are paced by a multiple of the connection's round-trip time, and only
 * failed requests are dispatched to the listener here. Mode -1 or an interrupt ends the thread.
 */
package app.ble;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class SendWorker extends Thread {
    public final PairingSession connection;
    public boolean extendedTimeout;
    public final SendListener listener;
    public final LinkedBlockingQueue<TimerConfig> requestQueue = new LinkedBlockingQueue<>(1);
    public int sequenceNumber = 0;
    public TimerConfig currentRequest = null;

    public interface SendListener {
        void onSendComplete(int status, int sequence, ArrayList data);
    }

    public SendWorker(PairingSession connection, SendListener listener) {
        this.connection = connection;
        this.listener = listener;
    }

    @Override
    public final void run() {
        int rttMs;
        while (true) {
            try {
                // A poll that finds nothing after a day simply polls again.
                this.currentRequest = this.requestQueue.poll(86400000, TimeUnit.MILLISECONDS);
                if (this.currentRequest == null) {
                    continue;
                }
                if (this.currentRequest.mode == -1) {
                    return;
                }
                this.currentRequest.data[0] = (byte) (this.sequenceNumber & 255);
                if (this.currentRequest.mode != 2 || !this.extendedTimeout) {
                    // Round-trip nanoseconds become whole milliseconds plus one, times 2.5, or 3.5
                    // in mode 2 with extendedTimeout. rttNanos of 12,000,000 gives 32 or 45 ms;
                    // with no worker the result is 0.
                    double rttMs2 = this.connection.worker != null ? (int) (this.connection.worker.rttNanos / 1000000L) + 1 : 0;
                    rttMs = (int) (rttMs2 * 2.5d);
                } else {
                    double rttMs3 = this.connection.worker != null ? (int) (this.connection.worker.rttNanos / 1000000L) + 1 : 0;
                    rttMs = (int) (rttMs3 * 3.5d);
                }
                boolean success = false;
                // Mode 2 gets one wait of rttMs, and with rttMs 0 it fails without writing. Other
                // modes spend timestamp in slices of rttMs: 100 ms at 32 ms per slice gives waits
                // of 32, 32, 32 and 4, each after a write.
                long remaining = this.currentRequest.mode == 2 ? rttMs : this.currentRequest.timestamp;
                while (!success && remaining > 0) {
                    if (this.connection.offerWrite(35, this.currentRequest.data, this.currentRequest.mode == 2 ? 2 : 1, this.currentRequest.timestamp)) {
                        // Mode 1 needs no acknowledgement; an accepted write counts as success.
                        if (this.currentRequest.mode != 1) {
                            TimerConfig timer = this.currentRequest;
                            long waitTime = remaining > ((long) rttMs) && rttMs > 0 ? rttMs : remaining;
                            synchronized (timer) {
                                if (!timer.signaled) {
                                    try {
                                        // An interrupt here ends the thread; success depends only on
                                        // signaled.
                                        timer.wait(waitTime);
                                    } catch (InterruptedException e) {
                                        throw e;
                                    }
                                }
                                success = timer.signaled;
                            }
                            remaining -= waitTime;
                        } else {
                            success = true;
                        }
                    } else {
                        break;
                    }
                }
                if (!success) {
                    if (this.currentRequest.index == -1) {
                        // A failed request that has no index gets 3 before dispatch.
                        this.currentRequest.index = 3;
                    }
                    this.currentRequest.dispatch(this.listener);
                }
                this.currentRequest = null;
                // The number advances after every request, whether it succeeded or failed.
                this.sequenceNumber = (this.sequenceNumber + 1) % 256;
            } catch (InterruptedException e2) {
                return;
            }
        }
    }
}
