/*
 * Sends a payload to a PairingSession as numbered packets on its own thread. splitAndQueue cuts
 * the data into chunks of up to 17 bytes, puts a three-byte header on each and queues them. run
 * opens the transfer with command 19 set to true and waits on timeoutLatch, then sends queued
 * packets one by one through sendFrame until the packet flagged final goes out, a send fails, the
 * deadline passes or cancelled is set. It then sends command 19 with false, reports an exit code
 * to the listener and empties the queue. Waits on ackLatch, retryLatch and timeoutLatch end either
 * on a count-down or on timeout.
 */
package app.ble;

import android.util.SparseArray;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class FrameSender extends Thread {
    public boolean cancelled;
    public int lastStatus;
    public final int maxAttempts;
    /**
     * Created only for packets with any of the header bits 0x10, 0x20 or 0x40 set in byte 0.
     */
    public CountDownLatch retryLatch;
    /**
     * Keyed by the 6-bit chunk index, so after 64 chunks the indexes repeat and later packets
     * replace earlier ones.
     */
    public final SparseArray<RawData> pending;
    public final PairingSession session;
    public boolean timedOut;
    public final int timeoutMillis;
    public final FrameListener listener;
    /**
     * deadline is absolute; startTime is refreshed after each wait, so deadline - startTime is
     * always the time left.
     */
    public long startTime, deadline;
    public CountDownLatch ackLatch, timeoutLatch;
    /**
     * Unbounded, so offer normally succeeds; run sets it to null at the end, so splitAndQueue must
     * be called before run finishes.
     */
    public LinkedBlockingQueue outgoing;

    public FrameSender(PairingSession session, int maxAttempts, int timeoutMillis, FrameListener listener) {
        this.timedOut = false;
        this.cancelled = false;
        ackLatch = null;
        retryLatch = null;
        timeoutLatch = null;
        this.pending = new SparseArray<>();
        outgoing = new LinkedBlockingQueue();
        this.session = session;
        this.maxAttempts = maxAttempts;
        this.timeoutMillis = timeoutMillis;
        this.listener = listener;
    }

    /**
     * Example: 40 bytes become chunks of 17, 17 and 6 bytes with indexes 0, 1 and 2, giving frames
     * of 20, 20 and 9 bytes; the first carries 0x80 and the last 0x40.
     */
    public final void splitAndQueue(byte[] data) {
        int offset = 0;
        int chunksSent = 0;
        int remaining = data.length;

        // Empty data queues nothing, and run then waits until the deadline for a final packet.
        while (remaining > 0) {
            int chunkSize;
            if (remaining > 17) chunkSize = 17;
            else chunkSize = remaining;

            // Build chunk
            byte[] chunk = new byte[chunkSize];
            System.arraycopy(data, offset, chunk, 0, chunkSize);
            if (chunk.length == 0) throw new IllegalArgumentException();

            // Three header bytes; byte 2 holds the payload length
            RawData raw = new RawData();
            raw.rawData = new byte[chunk.length + 3];
            System.arraycopy(chunk, 0, raw.rawData, 3, chunk.length);
            raw.rawData[2] = (byte) chunk.length;

            // byte0: keep high nibble, set low nibble from maxAttempts
            raw.rawData[0] &= 0xF0;
            // The low nibble holds maxAttempts modulo 16, so for example 20 is stored as 4.
            raw.rawData[0] |= (byte)(maxAttempts & 0xF);

            // byte1: keep the high 2 bits, the low 6 bits hold the chunk index
            raw.rawData[1] &= 0xC0;
            // The index wraps at 64, so the 65th chunk gets index 0 again.
            raw.rawData[1] |= (byte)(chunksSent % 64 & 63);

            // Mark the first packet with bit 7
            if (chunksSent == 0) {
                raw.rawData[0] |= 0x80;
            } else {
                raw.rawData[0] &= ~0x80;
            }
            // Mark every 16th packet with 0x20
            if (chunksSent % 16 == 15) {
                // Set on chunks 15, 31, 47 and so on, every sixteenth chunk counting from zero.
                raw.rawData[0] |= 0x20;
            } else {
                raw.rawData[0] &= ~0x20;
            }
            // Mark the final chunk with 0x40
            if (remaining <= 17) {
                raw.rawData[0] |= 0x40;
            } else {
                raw.rawData[0] &= ~0x40;
            }

            // If the queue refuses a packet, the rest of the data is dropped and the method
            // returns quietly.
            if (!outgoing.offer(raw)) return;
            chunksSent++;
            remaining -= chunkSize;
            offset += chunkSize;
        }
    }

    // Sends one packet and waits for its acknowledgement.
    public final boolean sendFrame(RawData raw) {
        // Mask 112 is 0x70, so a packet carrying any of 0x10, 0x20 or 0x40 also waits for
        // retryLatch; a one-chunk payload is final and therefore does so.
        boolean isMulti = (raw.rawData[0] & 112) != 0;
        if (isMulti) {
            retryLatch = new CountDownLatch(1);
        }

        ackLatch = new CountDownLatch(1);
        session.offerWrite(0x12, raw.rawData, 1, (deadline - startTime));
        boolean acked = false;
        pending.append(raw.rawData[1] & 63, raw);
        // Flagged packets wait at least 5000 ms: with 2000 ms left they still wait 5000, while
        // unflagged packets wait only the time left.
        long waitMillis = (deadline - startTime) < 5000 && isMulti ? 5000 : (deadline - startTime);
        try {
            acked = ackLatch.await(waitMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
        }

        if (isMulti) {
            int retries = 0;
            try {
                while (true) {
                    // Up to five waits of 5 s each; the packet is resent after each of the first
                    // four timeouts, and a fifth timeout returns false.
                    boolean gotRetryAck = retryLatch.await(5, TimeUnit.SECONDS);
                    if (gotRetryAck || ++retries >= 5) {
                        if (!gotRetryAck) return false;
                        break;
                    }
                    session.offerWrite(0x12, raw.rawData, 1, (deadline - startTime));
                }
            } catch (InterruptedException e) {
            }
        }

        // Even when the retry latch fired, the result stays false if the first acknowledgement
        // timed out.
        return acked;
    }

    @Override
    public final void run() {
        FrameListener listener1 = this.listener;
        PairingSession session = this.session;
        int exitCode = -1;
        RawData lastSentPacket = null;

        try {
            startTime = System.currentTimeMillis();
            int timeoutMs = this.timeoutMillis;
            // A timeout of -1 means a deadline 24 hours away.
            deadline = startTime + (timeoutMs == -1 ? 24L * 3600 * 1000 : timeoutMs);
            timeoutLatch = new CountDownLatch(1);
            // The transfer is opened before any packet is taken, and nothing is sent until
            // timeoutLatch is released or the deadline passes.
            session.offerCommand(15000L, 19, true);

            try {
                timeoutLatch.await(deadline - startTime, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {}

            startTime = System.currentTimeMillis();
            if (deadline <= startTime) {
                this.timedOut = true;
            }

            boolean lastPacketResponded = this.cancelled || this.timedOut;

            while (!lastPacketResponded) {
                try {
                    // poll returns null when the time runs out; the deadline check below then sets
                    // timedOut.
                    lastSentPacket = (RawData)this.outgoing.poll(deadline - startTime, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {}

                startTime = System.currentTimeMillis();
                if (deadline <= startTime) {
                    this.timedOut = true;
                }

                if (this.cancelled || this.timedOut) {
                    break;
                }

                if (lastSentPacket != null) {
                    // Sending the packet with 0x40 set ends the loop, provided sendFrame succeeds;
                    // a failed send breaks out with false.
                    lastPacketResponded = (lastSentPacket.rawData[0] & 64) != 0;
                    if (!sendFrame(lastSentPacket)) {
                        lastPacketResponded = false;
                        break;
                    }
                }
            }

            // exitCode 0 only when the final packet was acknowledged; a failed send leaves -1.
            if (!this.cancelled && !this.timedOut) {
                if (lastPacketResponded) {
                    exitCode = 0;
                }
            } else {
                // Resend the last packet marked as final.
                if (session.inProgress) {
                    // If no packet was taken yet, a bare three-byte header with only the
                    // first-packet bit is built, so the peer still gets a final frame.
                    if (lastSentPacket == null) {
                        lastSentPacket = new RawData();
                        lastSentPacket.rawData = new byte[3];
                        lastSentPacket.rawData[0] |= 0x80;
                    }
                    lastSentPacket.rawData[0] &= ~0x10;
                    lastSentPacket.rawData[0] &= ~0x20;
                    lastSentPacket.rawData[0] |= 0x40;
                    sendFrame(lastSentPacket);
                }
                // A timeout reports 3; a cancel reports lastStatus as it stands.
                exitCode = this.timedOut ? 3 : this.lastStatus;
            }

        } catch (Throwable t) {
            try {
                // On any throwable, the error is logged, command 19 is closed with false, and the
                // listener gets -1.
                BluetoothUtils.logError(t);
            } finally {
                session.offerCommand(15000L, 19, false);
                ((HeartbeatHandler) listener1).dispatchError(-1);
                this.outgoing.clear();
                this.outgoing = null;
            }
            return;
        }

        session.offerCommand(15000L, 19, false);
        ((HeartbeatHandler) listener1).dispatchError(exitCode);
        // The queue is emptied and released, so this sender cannot be reused.
        this.outgoing.clear();
        this.outgoing = null;
    }

    public interface FrameListener {
    }
}
