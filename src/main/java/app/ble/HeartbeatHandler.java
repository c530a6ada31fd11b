/*
 * Sends one data buffer at a time as frames through a FrameSender thread and reacts to
 * acknowledgements on code 19. send starts the sender, queues the split data and advances the
 * write id. onResponse either clears all pending frames or resends the frames reported missing.
 * onPacket and onProgress release latches that the sender or getMinVersion waits on. onStatus
 * cancels the running sender, and dispatchError clears it and reports the error to listeners on
 * the main thread.
 */
package app.ble;

import android.util.SparseArray;

import app.gatt.GattDevice;
import app.gatt.GattListener;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class HeartbeatHandler extends ChunkedTransfer implements GattDevice, FrameSender.FrameListener {
    /**
     * Replaced by each getMinVersion call made while busy, and counted down by onProgress for code
     * 19.
     */
    public CountDownLatch connectLatch;
    /**
     * Set from onProgress for code 19 with progress 0; isAvailable returns its inverse.
     */
    public boolean busy;
    public final int timeoutMs = 60000;
    public int writeId = 1;
    /**
     * Non-null while a transfer runs; send refuses with 1 while it is set, and in this class only
     * dispatchError sets it back to null.
     */
    public FrameSender worker = null;
    public final CallbackList<GattListener> listeners = new CallbackList<>();

    public HeartbeatHandler(PairingSession bleConn) {
        super(bleConn);
    }

    @Override
    public boolean isAvailable() {
        return !this.busy;
    }

    /**
     * Returns the nonzero code from checkPreconditions(5), 1 when a transfer is already running,
     * or 0 after queuing. Empty data throws IllegalArgumentException, but only after the
     * precondition check passes.
     */
    @Override
    public int send(byte[] data) {
        int err = checkPreconditions(5);
        if (err != 0) {
            return err;
        }
        if (data.length == 0) {
            throw new IllegalArgumentException("data.length == 0");
        }
        synchronized (this) {
            if (this.worker != null) {
                return 1;
            }
            this.worker = new FrameSender(this.connection, this.writeId, this.timeoutMs, this);
            this.worker.start();
            this.worker.splitAndQueue(data);
            this.writeId++;
            // write ids cycle through 1..15
            if (this.writeId == 16) {
                this.writeId = 1;
            }
            return 0;
        }
    }

    @Override
    public int[] buildCodes() {
        return new int[]{18, 19};
    }

    @Override
    public void removeListener(GattListener listener) {
        this.listeners.removeListener(listener);
    }

    @Override
    public void addListener(GattListener listener) {
        this.listeners.addListener(listener);
    }

    /**
     * Status 2 is passed on as 2, and any other status becomes -200. Under the sender's lock it is
     * flagged cancelled, given that code and interrupted, and the write id restarts at 1 for the
     * next transfer.
     */
    @Override
    public void onStatus(int status) {
        FrameSender worker = this.worker;
        if (worker == null) {
            return;
        }
        this.writeId = 1;
        int err = status == 2 ? 2 : -200;
        synchronized (worker) {
            worker.cancelled = true;
            worker.lastStatus = err;
            worker.interrupt();
        }
    }

    @Override
    public void onResponse(int code, byte[] packets) {
        FrameSender worker = this.worker;
        if (worker == null || code != 19 || packets.length == 0) {
            return;
        }
        SparseArray<RawData> pending = worker.pending;
        // A single zero byte acknowledges every frame. The pending set is cleared and the retry
        // latch the last frame waits on is released.
        if (packets.length == 1 && packets[0] == 0) {
            pending.clear();
            worker.retryLatch.countDown();
        } else if (packets[0] > 0 && packets[0] < 20 && packets.length == packets[0] + 1 && worker.isAlive()) {
            // resend every frame whose index was reported as missing
            for (int i = 1; i < packets.length; i++) {
                // A request such as {2, 3, 5} passes the check above (count 2, length 3) and looks
                // up frames 3 and 5; an index with no pending frame is skipped. The leading count
                // must be 1 to 19.
                RawData c = pending.get(packets[i]);
                if (c == null) {
                    continue;
                }
                PairingSession pairingSession = worker.session;
                pairingSession.offerWrite(18, c.rawData, 1, worker.deadline - worker.startTime);
            }
        }
    }

    /**
     * Counts down the sender's ackLatch once per packet on code 18, if the sender has set one.
     */
    @Override
    public void onPacket(byte[] data, int packetId, int index) {
        FrameSender worker = this.worker;
        if (worker == null || packetId != 18) {
            return;
        }
        CountDownLatch latch = worker.ackLatch;
        if (latch != null) {
            latch.countDown();
        }
    }

    /**
     * Only hands this channel to the connection through onChannelReady.
     */
    @Override
    public void disconnect() {
        this.connection.onChannelReady(this);
    }

    /**
     * For code 19, progress 0 releases the sender's timeoutLatch and stores ready into busy, and
     * any code-19 progress releases connectLatch. Other codes are ignored.
     */
    @Override
    public void onProgress(final int code, final int progress, final boolean ready) {
        FrameSender worker = this.worker;
        if (worker != null && code == 19 && progress == 0) {
            worker.timeoutLatch.countDown();
        }
        if (code == 19) {
            if (progress == 0) {
                this.busy = ready;
            }
            CountDownLatch latch = this.connectLatch;
            if (latch != null) {
                latch.countDown();
            }
        }
    }

    /**
     * When busy, offers command 19 with a 15-second timeout and waits up to 15 seconds for
     * onProgress to release connectLatch. Returns -1 only if the command is not accepted, and 0
     * otherwise, including after a timeout or an interruption.
     */
    @Override
    public int getMinVersion() {
        if (this.busy) {
            this.connectLatch = new CountDownLatch(1);
            if (!this.connection.offerCommand(15000L, 19, false)) {
                return -1;
            }
            try {
                this.connectLatch.await(15L, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
            return 0;
        }
        return 0;
    }

    /**
     * Clears worker first so send can start a new transfer, then posts onError with the code to
     * the listeners on the main thread through CallbackList.
     */
    public void dispatchError(final int error) {
        this.worker = null;
        final Integer code = error;
        CallbackList.PairConsumer consumer = new CallbackList.PairConsumer() {
            @Override
            public void accept(Object first, Object second) {
                GattListener listener = (GattListener) first;
                listener.onError(code);
            }
        };
        Dispatcher.runOnMainThread(this.listeners.createDispatch(consumer, code));
    }
}
