/*
 * Runs a peripheral link on top of ChunkedTransfer. connect and release check preconditions, then
 * run startSession, which sends command 16 and waits up to 5 s for onProgress to report the
 * outcome. Incoming code-17 frames reach onResponse, which stores them by 6-bit index, answers
 * with the list of missing indexes, and posts RetryTask to ask again every 5 s. When every frame
 * of a message is present, their payloads are joined and delivered to the listeners on the main
 * thread or through failWith. onStatus and disconnect drop or reset the reassembly state.
 */
package app.ble;

import android.util.SparseArray;

import link.LinkListener;
import link.PeripheralLink;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Link session over a PairingSession. Command 16 opens or closes the session, and code 17 carries
 * multi-frame responses that are reassembled here. Reassembly state is guarded by this object's
 * monitor, and session start by lock.
 */
public final class SessionController extends ChunkedTransfer implements PeripheralLink {

    public final CallbackList<LinkListener> listeners = new CallbackList<LinkListener>();
    public final SparseArray<RawData> frames = new SparseArray<RawData>();
    /**
     * 4-bit message sequence expected in the low nibble of byte 0; -1 until the first frame after
     * a reset.
     */
    public int sequenceStart = -1;
    /**
     * Index range of the current message; lastSequence is known only once a frame with any 0x70
     * bit arrives.
     */
    public int firstSequence = -1;
    public int lastSequence = -1;
    public final Dispatcher handler = Dispatcher.getLibHandler();
    public final RetryTask retryTask = new RetryTask();
    public final Object lock = new Object();
    /**
     * When set, disconnect sends the open command again through startSession.
     */
    public boolean autoReconnect = false;
    public CountDownLatch responseLatch;
    public int statusCode;
    public boolean retrying;
    public int retryCount;
    public boolean connected;
    /**
     * Set from the flag of a successful type-16 progress; isAvailable returns its negation, and
     * getMinVersion only sends a command while it is true.
     */
    public boolean ready;
    public CountDownLatch readyLatch;

    public SessionController(PairingSession dev) {
        super(dev);
    }

    @Override
    public final void addListener(LinkListener l) {
        listeners.addListener(l);
    }

    @Override
    public final void removeListener(LinkListener l) {
        listeners.removeListener(l);
    }

    @Override
    public final int connect() {
        // A non-zero precondition result is returned as is and no command is sent; release checks
        // with 1 instead of 5.
        int err = checkPreconditions(5);
        return err != 0 ? err : startSession(true, false);
    }

    @Override
    public final int release() {
        int err = checkPreconditions(1);
        return err != 0 ? err : startSession(false, false);
    }

    @Override
    public final boolean isAvailable() {
        return !ready;
    }

    @Override
    public final void onProgress(int requestType, int value, boolean flag) {
        if (requestType == 16) {
            // statusCode is stored before the latch is released, so startSession reads the new
            // value after its await returns.
            statusCode = value;
            if (responseLatch != null) {
                responseLatch.countDown();
            }
            // ready changes only when the status is 0.
            if (value == 0) {
                ready = flag;
            }
            if (readyLatch != null) {
                readyLatch.countDown();
            }
        }
    }

    @Override
    public final int[] buildCodes() {
        return new int[]{16, 17};
    }

    public final int startSession(boolean open, boolean silent) {
        synchronized (lock) {
            // When no transfer is in progress and the call is not silent, no command goes out;
            // only autoReconnect is recorded and 0 is returned.
            if (connection.inProgress || silent) {
                statusCode = 0;
                responseLatch = new CountDownLatch(1);
                if (!connection.offerCommand(5000, 16, open)) {
                    return -1;
                }
                boolean got = true;
                try {
                    got = responseLatch.await(5000, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    got = false;
                    Thread.currentThread().interrupt();
                }
                // An interrupt is treated like a timeout and the interrupt flag is kept.
                if (!got) {
                    // Return codes: 3 for timeout or interrupt, -1 for a refused command or a
                    // non-zero status, 0 for success.
                    return 3;
                }
                if (statusCode != 0) {
                    return -1;
                }
                if (open) {
                    // Opening resets reassembly state under this object's monitor, the same one
                    // onResponse holds.
                    synchronized (this) {
                        sequenceStart = -1;
                        firstSequence = -1;
                        lastSequence = -1;
                        retrying = false;
                    }
                }
                autoReconnect = open;
                connected = open;
                return 0;
            }
            autoReconnect = open;
            return 0;
        }
    }

    public final void failWith(int type, ByteArrayHolder msg) {
        if (msg == null) {
            // A null message is replaced by a fresh holder, so listeners always get one.
            msg = new ByteArrayHolder(this);
        }
        NotifyCallback cb = new NotifyCallback(type, msg);
        Dispatcher.runOnMainThread(this.listeners.createDispatch(cb, msg));
    }

    @Override
    public final void onStatus(int status) {
        if (connected) {
            // Only while connected: status 2 is passed on as 2 and any other status as -200, and
            // stored frames are dropped.
            failWith(status != 2 ? -200 : 2, null);
            frames.clear();
        }
    }

    // Collects incoming frames, requests missing ones and hands the reassembled message to the listeners.
    @Override
    public final void onResponse(int packetType, byte[] packet) {
        // A packet needs more than two bytes for its header.
        if (packet == null) {
            throw new NullPointerException();
        } else if (packet.length <= 2) {
            throw new IllegalArgumentException();
        } else {
            RawData raw = new RawData();
            // The packet is cloned, so later changes by the caller do not reach stored frames.
            raw.rawData = packet.clone();
            synchronized (this) {
                // Take the sequence number of the first packet received.
                if (sequenceStart == -1) {
                    sequenceStart = raw.rawData[0] & 15;
                }

                // Packet out of sequence.
                if ((raw.rawData[0] & 15) != sequenceStart) {

                    // Packet from the previous sequence: answer with an empty request.
                    if ((raw.rawData[0] & 15) + 1 == sequenceStart) {
                        if (!connection.offerWrite(17, new byte[]{0}, 1, 5000)) {
                            failWith(-1, null);
                        }
                    }
                    // Otherwise report the packet as discarded.
                    else {
                        failWith(-6, null);
                    }
                }

                // Proceed and save packet if it was in sequence.
                else {

                    // Save packet to sparse array.
                    int offset = frames.size() & 0xffc0;
                    // A repeated index replaces the frame stored earlier.
                    frames.put(offset + (raw.rawData[1] & 63), raw);

                    // Determine first sequence number.
                    if (firstSequence == -1) {
                        firstSequence = raw.rawData[1] & 63;
                    }

                    // Determine last sequence number if not already found.
                    if (lastSequence == -1 && ((raw.rawData[0] & 112) != 0)) {
                        lastSequence = raw.rawData[1] & 63;
                    }

                    // Check last sequence for missing frames.
                    if (lastSequence != -1) {
                        ArrayList<Byte> missing = new ArrayList<>();
                        // Example: first 0, last 4, frames 0, 1, 3 and 4 present, so the missing
                        // list is [2] and the request bytes are {1, 2}.
                        for (int i = firstSequence; i <= lastSequence; i++) {
                            if (frames.get(offset + i) == null) {
                                missing.add((byte) i);
                            }
                        }

                        int count = missing.size();
                        byte[] frameSeq = new byte[count + 1];
                        frameSeq[0] = (byte) count;
                        for (int i = 0; i < count; i++) {
                            frameSeq[i + 1] = missing.get(i);
                        }
                        // The request goes out when not yet retrying or when nothing is missing,
                        // as {0}; failWith(-1) fires only if that write fails with nothing
                        // missing.
                        if ((!retrying || count == 0) && !connection.offerWrite(17, frameSeq, 1, 5000) && count == 0) {
                            failWith(-1, null);
                        }

                        // Start retry task if frames are missing.
                        if (count > 0) {
                            // Only the first gap schedules RetryTask; later gaps are left to its
                            // reposts.
                            if (!retrying) {
                                retrying = true;
                                retryCount = 0;
                                handler.removeCallbacks(retryTask);
                                handler.postDelayed(retryTask, 5000);
                            }
                        }

                        // Otherwise all frames are here: assemble the message.
                        else {
                            retrying = false;
                            handler.removeCallbacks(retryTask);
                            // The last frame is read before the range is reset, since its flags
                            // decide what follows.
                            RawData lastFrame = frames.get(offset + lastSequence);
                            firstSequence = -1;
                            lastSequence = -1;
                            // If the last frame has 0x20 set, nothing is assembled or delivered,
                            // and the stored frames are kept.
                            if ((lastFrame.rawData[0] & 32) == 0) {
                                ByteArrayOutputStream messageData = new ByteArrayOutputStream();
                                try {
                                    int size = frames.size();
                                    // valueAt walks keys in ascending order, so payloads are
                                    // joined by index.
                                    for (int i = 0; i < size; i++) {
                                        byte[] data = frames.valueAt(i).rawData;
                                        // The payload length comes from the low 5 bits of byte 2:
                                        // a value of 6 takes bytes 3 to 8, and frames shorter than
                                        // that are skipped.
                                        int end = (data[2] & 31) + 3;
                                        if (data.length < end) {
                                            continue;
                                        }
                                        messageData.write(Arrays.copyOfRange(data, 3, end));
                                    }
                                    messageData.flush();
                                    byte[] out = messageData.toByteArray();
                                    ByteArrayHolder byteArrayHolder = new ByteArrayHolder(this);

                                    if (out == null || out.length == 0) {
                                        byteArrayHolder.bytes = new byte[0];
                                        if ((raw.rawData[1] & 64) != 0 && (raw.rawData[1] & 64) != 0) {
                                            byte b = raw.rawData[2];
                                        }
                                    }
                                    else {
                                        byteArrayHolder.bytes = messageData.toByteArray();
                                        if ((raw.rawData[1] & 64) != 0 && (raw.rawData[1] & 64) != 0) {
                                            byte b = raw.rawData[2];
                                        }
                                    }

                                    // Flag 0x10 on the last frame reports the message with status -202.
                                    if ((lastFrame.rawData[0] & 16) != 0) {
                                        failWith(-202, byteArrayHolder);
                                    } else {
                                        Dispatcher.runOnMainThread(listeners.createDispatch(new ResponseCallback(), byteArrayHolder));
                                    }
                                    frames.clear();
                                    // The sequence goes 14, 15, then 1, because 0 is skipped after
                                    // wrapping.
                                    sequenceStart = ((sequenceStart + 1) % 16);
                                    if (sequenceStart == 0) {
                                        sequenceStart++;
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } finally {
                                    try {
                                        messageData.close();
                                    } catch (IOException e) { }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public final void onPacket(byte[] packet, int id, int error) {
        if (id == 17) {
            // A send of code 17 that failed with any non-zero error is reported as -1.
            byte code = error == 0 ? (byte) 0 : (byte) -1;
            if (code != 0) {
                failWith(code, null);
            }
        }
    }

    @Override
    public final void disconnect() {
        super.disconnect();
        // A silent startSession sends the open command even when no transfer is in progress.
        if (autoReconnect) startSession(true, true);
        synchronized (this) {
            // Reset under the monitor, so it cannot interleave with onResponse.
            sequenceStart = -1;
            firstSequence = -1;
            lastSequence = -1;
            retrying = false;
        }
    }

    @Override
    public final int getMinVersion() {
        int result = 0;
        // When ready, sends command 16 with false and waits up to 5 s for onProgress; the result
        // is -1 only if the command could not be queued, and 0 even when the wait times out.
        if (ready) {
            readyLatch = new CountDownLatch(1);
            if (!connection.offerCommand(5000, 16, false)) {
                result = -1;
            }
            else {
                try {
                    readyLatch.await(5000, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) { }
            }
        }
        return result;
    }

    // Requests missing frames again until they arrive or the retries run out.
    public final class RetryTask implements Runnable {
        @Override
        public final void run() {
            synchronized (SessionController.this) {
                // retryCount is reset to 0 when retrying starts, so runs one to five resend the
                // list and the sixth, about 30 s after the gap was found, gives up and drops the
                // message.
                if (++SessionController.this.retryCount > 5) {
                    SessionController.this.failWith(-1, null);
                    SessionController.this.retrying = false;
                    SessionController.this.frames.clear();
                    SessionController.this.firstSequence = -1;
                    SessionController.this.lastSequence = -1;
                } else if (SessionController.sendMissingFrames(SessionController.this)) {
                    SessionController.this.handler.postDelayed(SessionController.this.retryTask, 5000);
                }
            }
        }
    }

    // Sends the list of missing frame numbers; returns true if any were missing.
    public static boolean sendMissingFrames(SessionController ctrl) {
        boolean result = false;
        // Does nothing unless retrying; it uses the same offset and index range as onResponse.
        if (ctrl.retrying) {
            SparseArray<RawData> frames = ctrl.frames;
            int offset = frames.size() & 0xffc0;
            ArrayList<Byte> missing = new ArrayList<Byte>();
            int i = ctrl.firstSequence;
            while (i <= ctrl.lastSequence) {
                if (frames.get(offset + i) == null) {
                    missing.add((byte) i);
                }
                i++;
            }
            int count = missing.size();
            if (count > 0) {
                byte[] frameSeq = new byte[count + 1];
                frameSeq[0] = (byte) count;
                for (int i2 = 0; i2 < count; i2++) {
                    frameSeq[i2 + 1] = missing.get(i2).byteValue();
                }
                // The write result is not checked, so true is returned whenever frames were
                // missing.
                ctrl.connection.offerWrite(17, frameSeq, 1, 5000);
                result = true;
            }
        }
        return result;
    }
}
