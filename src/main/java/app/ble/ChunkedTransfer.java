/*
 * Runs request and reply exchanges over a PairingSession, and uses responseQueue both as the reply
 * mailbox and as a busy flag. sendCommand, sendMessage and receiveMessage each check preconditions
 * and install a fresh one-slot queue under the object lock. Each then writes or requests through
 * the connection and waits up to 5000 ms for every reply. The onBytes and onPacket callbacks put
 * replies into whatever queue is installed and drop them when none is. Each exchange clears the
 * queue in finally, so a call made while another is running returns 1 and does not wait.
 */
package app.ble;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public abstract class ChunkedTransfer implements CommWorker.CommListener {
    public final PairingSession connection;
    public boolean linkReady = false;
    public boolean pairingDone = false;
    /**
     * Null when idle. With capacity one, add throws IllegalStateException if a second reply
     * arrives before the waiting call has polled the first.
     */
    public ArrayBlockingQueue<Packet> responseQueue;

    public abstract int[] buildCodes();

    public ChunkedTransfer(PairingSession connection) {
        this.connection = connection;
    }

    public boolean isAvailable() {
        return true;
    }

    public int[] getExtraCodes() {
        return null;
    }

    public void disconnect() {
        connection.onChannelReady(this);
    }

    public int[] getCodes() {
        return buildCodes();
    }

    @Override
    public void onBytes(byte[] bs, int len, int status) {
        // The field is read once, so a concurrent finally that nulls it cannot slip in between the
        // check and the add.
        ArrayBlockingQueue<Packet> queue = responseQueue;
        if (queue != null) {
            queue.add(new Packet(bs, status));
        }
    }

    @Override
    public void onProgress(int current, int total, boolean done) {
    }

    @Override
    public void onPacket(byte[] data, int len, int status) {
        ArrayBlockingQueue<Packet> queue = responseQueue;
        if (queue != null) {
            queue.add(new Packet(data, status));
        }
    }

    @Override
    public void onStatus(int status) {
    }

    @Override
    public void onResponse(int code, byte[] payload) {
    }

    @Override
    public final void onClosed(int reason) {
    }

    @Override
    public final void onReset() {
    }

    /**
     * Each mask bit turns on one check, tested in this order. Bit 1 throws when the connection has
     * no worker, and bit 2 returns -200 when no session is in progress. Bit 4 returns -5 before
     * pairing, then -4 before the link is ready. Mask 7 runs every check; mask 0 passes at once.
     */
    public final int checkPreconditions(int mask) {
        PairingSession dev = connection;
        if ((mask & 1) != 0 && dev.worker == null) {
            throw new IllegalStateException("startCommunication is not called");
        }
        if ((mask & 2) != 0 && !dev.inProgress) {
            return -200;
        }
        if ((mask & 4) != 0 && !pairingDone) {
            return -5;
        }
        if ((mask & 4) != 0 && !linkReady) {
            return -4;
        }
        return 0;
    }

    public int getMinVersion() {
        return 0;
    }

    // Reads a message of up to 15 numbered chunks; the status code goes to result[0]
    public byte[] receiveMessage(int[] result, int command) {
        // Codes written to result[0]: 1 busy, -4 command unsupported, -1 request refused,
        // interrupted, or 15 chunks with no end flag, -201 no reply within 5 s, -10 nonzero reply
        // status, -6 chunk out of order.
        int rc = checkPreconditions(7);
        if (rc != 0) {
            result[0] = rc;
            return null;
        } else if (!connection.supportsAll(new int[]{command})) {
            result[0] = -4;
            return null;
        } else {
            synchronized (this) {
                if (responseQueue != null) {
                    result[0] = 1;
                    return null;
                }
                responseQueue = new ArrayBlockingQueue<>(1);
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                for (int seq = 1; seq <= 15; seq++) {
                    // Each chunk is pulled by sending the command code again. The low four bits of
                    // the reply's first byte must equal seq, and bit 0x80 marks the last chunk.
                    if (!connection.offerCommandCode(command)) {
                        result[0] = -1;
                        return null;
                    }
                    Packet packet = responseQueue.poll(5000, TimeUnit.MILLISECONDS);
                    if (packet == null) {
                        result[0] = -201;
                        return null;
                    }
                    if (packet.status != 0) {
                        result[0] = -10;
                        return null;
                    }
                    if ((packet.data[0] & 15) != seq) {
                        result[0] = -6;
                        return null;
                    }
                    baos.write(packet.data, 1, packet.data.length - 1);
                    // A header of 0x82 at seq 2 passes the check and ends the read, returning the
                    // payload of both chunks without their header bytes.
                    if ((packet.data[0] & 128) == 128) {
                        result[0] = 0;
                        return baos.toByteArray();
                    }
                }
                result[0] = -1;
                return null;
            } catch (InterruptedException e) {
                result[0] = -1;
                return null;
            } finally {
                try {
                    baos.close();
                } catch (IOException e) {
                }
                // The slot is released on every exit path; if it stayed set, every later exchange
                // would return 1.
                synchronized (this) {
                    responseQueue = null;
                }
            }
        }
    }

    // Sends data in chunks of 16 bytes, each headed by its sequence number; the last one is flagged with 0x80
    public int sendMessage(int command, byte[] data) {
        int rc = checkPreconditions(7);
        if (rc != 0) {
            return rc;
        }
        if (connection.supportsAll(new int[]{command})) {
            // Ceiling division: 40 bytes gives (40+15)/16 = 3 chunks of 16, 16 and 8 bytes. The
            // limit of 15 chunks caps a message at 240 bytes. Empty data gives 0 chunks and
            // returns 0 without writing.
            int numPackets = ((data.length + 16) - 1) / 16;
            if (numPackets > 15) {
                return -1;
            }
            synchronized (this) {
                if (responseQueue != null) {
                    return 1;
                }
                responseQueue = new ArrayBlockingQueue<>(1);
            }
            int failure = -1;
            try {
                int i = 0;
                while (i < numPackets) {
                    // Headers run from 1 to 15, matching the seq check in receiveMessage. The last
                    // chunk gets 0x80 and the leftover length, so 40 bytes end with header 0x83
                    // and 8 bytes taken from offset 32.
                    byte header = (byte) ((i % 15) + 1);
                    int chunkSize = 16;
                    if (i == numPackets - 1) {
                        header = (byte) (header | 128);
                        chunkSize = data.length - (i * 16);
                    }
                    byte[] packet = new byte[chunkSize + 1];
                    packet[0] = header;
                    System.arraycopy(data, i * 16, packet, 1, chunkSize);
                    boolean written = connection.offerWrite(command, packet, 2, 5000);
                    if (!written) {
                        return -1;
                    }
                    // Each chunk must be acknowledged before the next is written. Status 3 maps to
                    // -10 and any other nonzero status to -1.
                    Packet pkt = responseQueue.poll(5000, TimeUnit.MILLISECONDS);
                    if (pkt == null) {
                        return -201;
                    } else if (pkt.status != 0) {
                        if (pkt.status == 3) {
                            failure = -10;
                        }
                        return failure;
                    } else {
                        i++;
                    }
                }
                return 0;
            } catch (InterruptedException e) {
                return -1;
            } finally {
                synchronized (this) {
                    responseQueue = null;
                }
            }
        }
        return -4;
    }

    /**
     * Sends data as a single write under a precondition mask chosen by the caller. It returns 0 on
     * an acknowledged reply and uses the same busy, timeout and status codes as sendMessage.
     */
    public final int sendCommand(int mask, byte[] data, int command) {
        int checkPreconditions = checkPreconditions(mask);
        if (checkPreconditions != 0) {
            return checkPreconditions;
        }
        if (this.connection.supportsAll(new int[]{command})) {
            synchronized (this) {
                if (this.responseQueue != null) {
                    return 1;
                }
                this.responseQueue = new ArrayBlockingQueue<>(1);
            }
            int response = -1;
            try {
                if (!this.connection.offerWrite(command, data, 2, 5000L)) {
                    return -1;
                }
                Packet responsePacket = this.responseQueue.poll(5000L, TimeUnit.MILLISECONDS);
                if (responsePacket == null) {
                    return -201;
                } else if (responsePacket.status != 0) {
                    if (responsePacket.status == 3) {
                        response = -10;
                    }
                    return response;
                } else {
                    return 0;
                }
            } catch (InterruptedException e) {
                return -1;
            } finally {
                synchronized (this) {
                    this.responseQueue = null;
                }
            }
        }
        return -4;
    }

    public static final class Packet {
        public final byte[] data;
        public final int status;

        public Packet(byte[] data, int status) {
            this.data = data;
            this.status = status;
        }
    }
}
