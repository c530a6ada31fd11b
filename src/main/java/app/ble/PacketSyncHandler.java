package app.ble;

import android.util.SparseArray;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import listener.EventListener;

/**
 * Buffers numbered packets for instruction 33 and delivers them to listeners in sequence order.
 * Out-of-order packets wait in pendingPackets until the gap before them is filled or skipped.
 */
public final class PacketSyncHandler extends ChunkedTransfer {

    public final CallbackList<EventListener> listeners = new CallbackList<>();
    /** The mode in which to handle errors (e.g. missing packets). */
    public final int mode;
    /** Map of all currently buffered packets. */
    public final SparseArray<FrameHeader> pendingPackets = new SparseArray<>();
    /** Receive sequence number; next expected packet. (valid values 1~0xFFF) */
    public int expectedSeq = 1;
    /** First base value of the packets being delivered; cleared on stop. */
    public Integer pendingKey = null;
    /** Flag reported by the device with a successful answer to instruction 33. */
    public boolean failed;
    /** Contents of the last response, or null if there is none. */
    public byte[] lastPayload;
    /** Latch allowing the calling thread to wait for the device's answer. */
    public CountDownLatch responseLatch;

    public PacketSyncHandler(PairingSession connection) {
        super(connection);

        // mode is final and fixed at 1 here, so gaps in the sequence are skipped rather than
        // re-requested.
        this.mode = 1;
    }

    /**
     * Runs only when failed is set. It sends instruction 33 and blocks up to 5 s until onProgress
     * releases the latch. It returns -1 only when the command could not be queued, and 0 after a
     * timeout or interrupt.
     */
    @Override public final int getMinVersion() {
        if (this.failed) {
            // A fresh latch per request stops an earlier countDown from releasing this wait.
            this.responseLatch = new CountDownLatch(1);

            if (this.connection.offerCommand(5000L, 33, false)) {
                try {
                    this.responseLatch.await(5000L, TimeUnit.MILLISECONDS);
                } catch (InterruptedException ignore) {}
            } else {
                return -1;
            }
        }

        return 0;
    }

    @Override public final boolean isAvailable() {
        return !this.failed;
    }

    @Override
    public final int[] buildCodes() {
        return new int[]{33, 34};
    }

    @Override public final void onPacket(byte[] data, int offset, int length) {}

    @Override public final void onStatus(int reason) {
        this.pendingKey = null;
    }

    @Override public final void onProgress(int instruction, int error, boolean data) {
        // Any progress callback restarts sequencing at 1, whatever the instruction.
        this.expectedSeq = 1; // reset expected packet to first packet

        switch (instruction) {
            case 33:
                // failed changes only on error 0, but the waiter is released either way.
                if (error == 0) this.failed = data;

                // if we have a countdown latch, unblock the waiting thread
                if (this.responseLatch != null) this.responseLatch.countDown();

                break;

            default:
                return;
        }
    }

    @Override public final void onResponse(int instruction, byte[] data) {
        synchronized (this) {
            final ProxyFragment[] events = new ProxyFragment[4];

            switch (instruction) {
            case 33:
                break;

            default:
                return;
            }

            FrameHeader header = new FrameHeader(data);
            int sequence = header.sequence;

            // an invalid header carries the sequence number to request again
            if (header.invalid) {
                if (sequence > 0 && this.mode != 1) {
                    byte[] request = encodeIndices(new int[]{sequence}, false);
                    this.connection.offerWrite(34, request, 2, 5000L);
                }

                return;
            }

            // if the packet is empty, request the missing packets or acknowledge it
            if (header.count == 0) {
                if (this.pendingPackets.size() != 0 && this.mode != 1) {
                    int first = this.expectedSeq;
                    int last = header.sequence;

                    int missingCount = 0;
                    // The range is [expectedSeq, sequence), so a sequence at or below expectedSeq
                    // yields no missing entries. The first pass counts the missing entries so the
                    // array can be sized exactly.
                    for (int seq = first; seq < last; seq++) {
                        if (this.pendingPackets.get(seq) == null) {
                            missingCount++;
                        }
                    }

                    int[] missing = new int[missingCount];
                    int found = 0;
                    for (int seq = first; seq < last; seq++) {
                        if (this.pendingPackets.get(seq) == null) {
                            missing[found] = seq;
                            found++;
                        }
                    }

                    // request at most 9 packets per message
                    int chunkLength;
                    // For example, 20 missing indices go out as three requests of 9, 9 and 2.
                    for (int start = 0; start < missingCount; start += chunkLength) {
                        chunkLength = missingCount - start;
                        if (chunkLength > 9) {
                            chunkLength = 9;
                        }
                        int[] chunk = new int[chunkLength];
                        System.arraycopy(missing, start, chunk, 0, chunkLength);
                        byte[] request = encodeIndices(chunk, false);
                        this.connection.offerWrite(34, request, 2, 5000L);
                    }
                } else {
                    // Immediate form: the header byte is 0 instead of a count.
                    byte[] request = encodeIndices(new int[]{sequence}, true);
                    this.connection.offerWrite(34, request, 2, 5000L);
                }
                return;
            }

            // because of retransmissions, it may happen that we receive a
            // packet we already processed. In this case, discard immediately.
            if (Arrays.equals(this.lastPayload, data)) {
                return;
            } else this.lastPayload = Arrays.copyOf(data, data.length);

            // buffer this packet until the ones before it have arrived
            this.pendingPackets.append(sequence, header);

            // there may now be pending packets-- handle them
            while (true) {
                // check for reordered packets
                header = this.pendingPackets.get(this.expectedSeq);

                // in mode 1, continue with the earliest buffered packet instead
                if (this.mode == 1 && header == null) {
                    // keyAt(0) is the smallest buffered sequence. Non-positive keys are dropped,
                    // and delivery resumes at the earliest positive one.
                    boolean accepted = false;
                    while (this.pendingPackets.size() > 0) {
                        // get the smallest key in the map: the earliest packet
                        sequence = this.pendingPackets.keyAt(0);

                        // if the sequence number is valid check if we have
                        // already buffered that packet
                        if (sequence > 0) {
                            header = this.pendingPackets.get(sequence);

                            // if so, set it as the expected sequence number
                            if (header != null) {
                                this.expectedSeq = sequence;
                                accepted = true;
                                break;
                            }
                        }

                        // otherwise, remove the earliest packet from the queue
                        this.pendingPackets.removeAt(0);
                    }

                    // if there are no packets remaining, we are done
                    if (!accepted) break;
                } else if (header == null) break;

                // consume the packet.
                this.pendingPackets.delete(this.expectedSeq);

                // A count of 15 gives one event. Counts 1–4 must also fit baseValues and
                // extraValues. Any other count delivers nothing, but the packet is still consumed.
                final int count = header.count;
                if (count == 15) {
                    // a count of 15 is delivered as a single event
                    events[0] = new ProxyFragment(this);
                    MainThread.post(this.listeners.createDispatch(new CacheClearTaskA(), events[0]));
                } else if (count > 0 && count <= events.length
                        && count <= header.baseValues.length
                        && count <= header.extraValues.length) {
                    // initialize the key with the starting value if necessary
                    if (this.pendingKey == null)
                        this.pendingKey = header.baseValues[0];

                    // pendingKey is taken from the first delivered packet and kept until onStop
                    // clears it.
                    for (int i = 0; i < count; i ++) {
                        // create the structure to hold the event
                        events[i] = new ProxyFragment(this);

                        int extra = header.extraValues[i];
                        int base = header.baseValues[i];
                        int key = this.pendingKey;

                        // event notification
                        MainThread.post(this.listeners.createDispatch(new CacheClearTaskB(), events[i]));
                    }
                }

                // The sequence always advances, even when no event was posted.
                advanceSequence();
            }
        }
    }

    /** Moves to the next expected sequence number, wrapping around to 1. */
    public final void advanceSequence() {
        // 4095 increments to 4096 and wraps to 1, so the sequence stays in 1..4095 and 0 never
        // occurs.
        if ((++ this.expectedSeq) % 4096 == 0) this.expectedSeq = 1;
    }

    /**
     * Clearing lastPayload keeps the first packet of a new session from being dropped as a
     * duplicate.
     */
    @Override public final void disconnect() {
        // reset the field related to received packets
        this.lastPayload = null;

        this.connection.onChannelReady(this);
    }

    /**
     * Each index takes 12 bits in two bytes. For example, 0x123 becomes 0x23, 0x01. The length is
     * 1 + 2n. Bits above 0xFFF are dropped.
     */
    public static byte[] encodeIndices(int[] indices, boolean immediate) {
        byte[] packet = new byte[1 + 2 * indices.length];

        // write the header
        packet[0] = (byte) (immediate ? 0 : indices.length);

        // write every index as its low byte followed by its upper four bits
        for (int i = 0; i < indices.length; i ++) {
            packet[i * 2 + 1] = (byte) ((indices[i] & 0xFF) >> 0);
            packet[i * 2 + 2] = (byte) ((indices[i] & 0xF00) >> 8);
        }

        // return the completed array
        return packet;
    }
}
