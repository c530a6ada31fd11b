/*
 * Drives one device connection over four command codes: 35 and 36 are sent as requests, and 61442
 * wakes a CommandQueue sink waiting on its lock. disconnect() sends one request and blocks the
 * caller on waitLock or stateLock until the matching onBytes or onProgress callback notifies; it
 * then starts a fresh SendWorker. Replies reach the worker's current TimerConfig through onPacket
 * and onResponse. Outcomes without a worker go to finish, which reports to the sink on the main
 * thread at most once until disconnect runs again. state is 0 when idle and nonzero while a
 * request is in flight.
 */
package app.ble;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class DeviceLink extends ChunkedTransfer implements SendWorker.SendListener {
    /**
     * When both entries are nonzero, disconnect takes the code-35 path; otherwise it takes the
     * code-36 path.
     */
    public final int[] counters;
    public volatile int state;
    /**
     * Number of disconnect callers currently waiting for a busy link; a second waiter gives up
     * immediately.
     */
    public volatile int depth;
    public final Object stateLock;
    public final Object waitLock;
    /**
     * Set by disconnect. The first reply callback clears it and calls onChannelReady, and a
     * failing finish clears it after calling stopCommunication.
     */
    public boolean pending;
    public CommandQueue sink;
    /**
     * Created for each getMinVersion wait and counted down by onProgress for code 36.
     */
    public CountDownLatch latch;
    /**
     * Updated from onProgress for code 36 in mode 0. isAvailable reports its inverse, and
     * getMinVersion waits for a fresh reply while it is true.
     */
    public boolean suspended;
    /** Digital-output mode; CommandQueue queues requests only in mode 0 (normal). */
    public final int[] stateMode = new int[1];
    public SendWorker worker;

    public DeviceLink(PairingSession _device) {
        super(_device);
        this.counters = new int[] { 0, 0 };
        this.state = 0;
        this.depth = 0;
        this.stateLock = new Object();
        this.waitLock = new Object();
        this.pending = false;
    }

    /**
     * The codes this link handles across onBytes, onPacket and onResponse.
     */
    @Override
    public final int[] buildCodes() {
        return new int[] { 35, 36, 61442, 61443 };
    }

    @Override
    public final void disconnect() {
        // Marks the link as awaiting its first reply; a failure before then goes to
        // stopCommunication instead of the sink.
        this.pending = true;
        final CommandQueue sink = this.sink;
        if (sink != null) {
            // Re-arms finish so the outcome of this request can be reported.
            sink.pending = false;
        }
        int _err = -1;
        sequence: {
            // For a busy link, a single caller may wait roughly 1000 ms for idle, and an idle
            // timeout reports status 3. A second concurrent caller, or state 2, abandons the
            // request silently.
            if (this.counters[0] != 0 && this.counters[1] != 0) {
                if (this.state != 0) {
                    this.depth++;
                    if (this.depth > 1 || this.state == 2) {
                        this.depth--;
                        break sequence;
                    }
                    if (!this.waitUntilIdle()) {
                        this.depth--;
                        this.finish(null, 3);
                        break sequence;
                    }
                    this.depth--;
                }
                // On the code-35 path the reply arrives through onBytes, which notifies waitLock.
                // If the command is refused, _err stays -1 and finish reports -1. A wait longer
                // than 5000 ms reports 3; a notify after 300 ms gives 0.
                this.state = 1;
                synchronized (this.waitLock) {
                    final long _t = System.currentTimeMillis();
                    if (this.connection.offerCommandCode(35)) {
                        try {
                            this.waitLock.wait(5000L);
                        } catch (InterruptedException ex) {}
                        _err = System.currentTimeMillis() - _t > 5000L ? 3 : 0;
                    }
                }
                if (_err != 0) {
                    this.state = 0;
                    this.finish(null, _err);
                }
            } else if (this.waitUntilIdle()) {
                this.state = 1;
                synchronized (this.stateLock) {
                    final long _t = System.currentTimeMillis();
                    if (this.connection.offerCommand(5000L, 36, true)) {
                        try {
                            this.stateLock.wait(5000L);
                        } catch (InterruptedException ex) {}
                        if (System.currentTimeMillis() - _t > 5000L) {
                            _err = 3;
                        } else {
                            final SendWorker worker = this.worker;
                            if (worker != null) {
                                worker.extendedTimeout = true;
                            }
                            _err = 0;
                        }
                    }
                }
                if (_err != 0) {
                    this.state = 0;
                    this.finish(null, _err);
                } else if (!this.waitUntilIdle()) {
                    this.state = 0;
                    this.finish(null, 3);
                }
            } else {
                this.finish(null, 3);
            }
        }
        // A new SendWorker is started on every exit from the block, including the failure and
        // abandon cases.
        this.worker = new SendWorker(this.connection, this);
        this.worker.start();
    }

    @Override
    public final void onBytes(final byte[] b, final int cmd, final int mode) {
        if (cmd == 61443) {
            throw null;
        }
        // Wakes a CommandQueue waiting on its lock for this code.
        if (cmd == 61442) {
            synchronized (this.sink.lock) {
                this.sink.lock.notify();
            }
            return;
        }
        // This is the reply to the code-35 request. It wakes disconnect and resets state. In mode
        // 0 it reports a copy of the bytes with status 0; in any other mode it reports no data
        // with status -1.
        if (cmd == 35) {
            synchronized (this.waitLock) {
                this.waitLock.notify();
            }
            if (this.pending) {
                this.pending = false;
                this.connection.onChannelReady(this);
            }
            this.state = 0;
            TimerConfig result = null;
            int status = -1;
            if (mode == 0) {
                result = new TimerConfig();
                result.data = Arrays.copyOf(b, b.length);
                status = 0;
            }
            this.finish(result, status);
        }
    }

    @Override
    public final void onPacket(byte[] b, int code, int status) {
        // Completes the worker's current request only when status is 0 and the request's mode is
        // nonzero. In mode 2 it also copies the packet into the request and dispatches it to the
        // worker's listener.
        final SendWorker worker = this.worker;
        if (worker != null) {
            final TimerConfig entry = worker.currentRequest;
            if (entry != null && status == 0 && entry.mode != 0) {
                entry.index = 0;
                entry.signal();
                if (entry.mode == 2) {
                    entry.data = Arrays.copyOf(b, b.length);
                    entry.dispatch(worker.listener);
                }
            }
        }
        if (code == 61442) {
            synchronized (this.sink.lock) {
                this.sink.lock.notify();
            }
        } else if (code == 61443) {
            throw null;
        }
    }

    @Override
    public final void onResponse(final int code, final byte[] payload) {
        // Only code 36 is handled. If a worker exists and its current request has mode 0, the
        // reply is matched against that request. With no worker, it is the reply to disconnect's
        // code-36 request and goes to finish with status 0.
        if (code != 36) {
            return;
        }
        final SendWorker worker = this.worker;
        if (worker != null) {
            final TimerConfig currentRequest = worker.currentRequest;
            if (currentRequest != null && currentRequest.mode == 0) {
                final TimerConfig queueEntry = new TimerConfig();
                queueEntry.data = Arrays.copyOf(payload, payload.length);
                final int currentSeq = currentRequest.data[0] & 0xFF;
                final int replySeq = queueEntry.data[0] & 0xFF;
                // accept only replies that are not older than the pending request
                if (currentSeq <= replySeq || currentSeq >= 245 && replySeq <= 10) {
                    // Bytes 1 and 2 form a little-endian mask. The reply matches when its mask
                    // includes every bit of the request mask and its header agrees with the
                    // request's header on those bits. For example, request mask 0x0005 against
                    // reply mask 0x0007 compares header bits 0 and 2.
                    final int currentMask = (currentRequest.data[1] & 0xFF) | ((currentRequest.data[2] & 0xFF) << 8);
                    final int currentHeader = currentRequest.getHeaderValue();
                    final int replyMask = (queueEntry.data[1] & 0xFF) | ((queueEntry.data[2] & 0xFF) << 8);
                    final int replyHeader = queueEntry.getHeaderValue();
                    final boolean signaled;
                    if ((replyMask & currentMask) == currentMask && (replyHeader & currentMask) == (currentMask & currentHeader)) {
                        currentRequest.index = 0;
                        signaled = currentRequest.signal();
                        currentRequest.setTimes(0, replyHeader);
                    } else {
                        signaled = false;
                    }
                    // If both byte-7 values are nonzero and the lengths agree, bytes 7 to 19 are
                    // taken from the reply, which needs at least 20 bytes. Otherwise bytes 8, 11,
                    // 14 and 17 of the request are set to -1.
                    if (currentRequest.data[7] != 0 && queueEntry.data[7] != 0) {
                        if (currentRequest.data.length == queueEntry.data.length) {
                            System.arraycopy(queueEntry.data, 7, currentRequest.data, 7, 13);
                        }
                    } else {
                        for (int i = 0; i < 4; ++i) {
                            currentRequest.data[i * 3 + 1 + 7] = -1;
                        }
                    }
                    if (signaled) {
                        currentRequest.dispatch(worker.listener);
                    }
                }
            }
        } else {
            this.state = 0;
            final TimerConfig queueEntry2 = new TimerConfig();
            queueEntry2.data = Arrays.copyOf(payload, payload.length);
            this.finish(queueEntry2, 0);
        }
    }

    /**
     * A failure while pending ends the communication and reports nothing to the sink. Otherwise
     * the result reaches the sink only if sink.pending is false, and setting that flag makes later
     * calls no-ops until disconnect clears it.
     */
    public final void finish(final TimerConfig entry, final int status) {
        if (this.pending && status != 0) {
            this.connection.stopCommunication(status);
            this.pending = false;
            return;
        }
        final CommandQueue sink;
        if ((sink = this.sink) != null) {
            final boolean pending;
            if (!(pending = sink.pending)) {
                if (!pending) {
                    sink.pending = true;
                }
                final DisconnectHandler task = new DisconnectHandler(sink, entry, status);
                MainThread.post(sink.listeners.createDispatch(task, null));
            }
        }
    }

    /**
     * Polls state every 100 ms and stops once more than 1000 ms have passed, so it blocks for
     * little more than a second. Interrupts are ignored, and the result is whether state reached
     * 0.
     */
    public final boolean waitUntilIdle() {
        final long currentTimeMillis = System.currentTimeMillis();
        while (this.state != 0) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {}
            final long n = System.currentTimeMillis() - currentTimeMillis;
            if (n > 1000L) {
                break;
            }
        }
        final boolean _idle = (this.state == 0);
        return _idle;
    }

    @Override
    public final boolean isAvailable() {
        return !this.suspended;
    }

    /**
     * Acts only while suspended: it sends code 36 and waits up to 5000 ms for onProgress to count
     * the latch down. Returns -1 only if the command is refused; a timeout still returns 0.
     */
    @Override
    public final int getMinVersion() {
        if (this.suspended) {
            // wait for the reply to code 36
            this.latch = new CountDownLatch(1);
            if (!this.connection.offerCommand(5000L, 36, false)) {
                return -1;
            }
            try {
                this.latch.await(5000L, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ex) {}
        }
        return 0;
    }

    @Override
    public final void onSendComplete(int seqHigh, int seqLow, ArrayList payload) {
        if (this.sink != null) {
            this.sink.onSendComplete(seqHigh, seqLow, payload);
        }
    }

    @Override
    public final void onProgress(int code, int mode, boolean flag) {
        // Wakes a disconnect waiting on stateLock before anything else.
        synchronized (this.stateLock) {
            this.stateLock.notify();
        }
        if (this.pending) {
            this.pending = false;
            this.connection.onChannelReady(this);
        }
        if (code == 36) {
            if (mode == 0) {
                this.suspended = flag;
            }
            if (this.latch != null) {
                this.latch.countDown();
            }
        }
    }

    @Override
    public final void onStatus(int status) {
        // Closes out the worker. Its current request, or the queue head if there is none, gets a
        // final index if it is still -1 (2 for status 2, -200 otherwise) and is dispatched. The
        // end marker then goes into the queue, and the worker is interrupted if the queue refuses
        // it. worker is cleared so later callbacks ignore it.
        final SendWorker worker = this.worker;
        if (worker != null) {
            final TimerConfig current = worker.currentRequest;
            TimerConfig entry;
            if (current != null) {
                entry = current;
            } else {
                entry = worker.requestQueue.peek();
            }
            if (entry != null) {
                if (entry.index == -1) {
                    entry.index = status != 2 ? -200 : 2;
                }
                entry.signal();
                entry.dispatch(worker.listener);
            }
            // shared end marker for the worker queue
            if (TimerConfig.instance == null) {
                TimerConfig.instance = new TimerConfig();
                TimerConfig.instance.mode = -1;
            }
            if (!worker.requestQueue.offer(TimerConfig.instance)) {
                worker.interrupt();
            }
            this.worker = null;
        }
    }
}
