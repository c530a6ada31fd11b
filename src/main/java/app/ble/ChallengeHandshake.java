package app.ble;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Challenge exchange over codes 0xF004/0xF005 with a validation server. A nonzero result stops
 * communication with that code.
 */
public final class ChallengeHandshake extends ChunkedTransfer {

    /** Default handler, which exchanges the challenges with the validation server. */
    public final DefaultChallengeSteps defaultSteps = new DefaultChallengeSteps();
    /** A strategy object to handle the challenge-handshake command. */
    public ChallengeSteps steps = defaultSteps;
    /** Mailbox for the device data delivered to us. */
    public final ArrayBlockingQueue<byte[]> inbox = new ArrayBlockingQueue<>(1);
    /** State of this dialogue. */
    public boolean done, succeeded, paused;
    /** Last-received device status. May be filled asynchronously. */
    public int status;
    /** Latch allowing the handshake thread to wait for a transfer to complete. */
    public CountDownLatch responseLatch;

    public ChallengeHandshake(PairingSession connection) {
        super(connection);
    }

    @Override
    public final int[] buildCodes() {
        return new int[]{0xF004, 0xF005};
    }

    /**
     * The handshake runs only with the default steps, when not paused and outside compatibility
     * mode. It blocks the caller for up to four 5 s waits plus the HTTP calls.
     */
    @Override
    public final void disconnect() {
        // run the handshake only with the default steps, when not paused and
        // when the connection is not in compatibility mode
        if (this.steps == defaultSteps && !this.paused && !this.connection.isCompatMode()) {
            this.runHandshake(this);
        } else super.disconnect();
    }

    @Override public final void onPacket(byte[] data, int offset, int length) {
        // record the reported status and release the waiting handshake
        this.status = length;
        // The status is written before countDown, so the handshake thread sees it once await
        // returns.
        this.responseLatch.countDown();
    }

    @Override public final void onBytes(byte[] data, int offset, int length) {
        // record the reported status
        this.status = length;

        // hand the data to the waiting handshake
        if (data == null) data = new byte[0];
        // The capacity is 1, so add throws IllegalStateException while an earlier item is unread.
        this.inbox.add(data);
    }

    public final void runHandshake(ChunkedTransfer tx) {
        final PairingSession c = this.connection;
        final ArrayBlockingQueue<byte[]> attribute = this.inbox;

        // Drops stale data from an earlier attempt so a poll cannot return it.
        attribute.clear();

        // Any break without an assigned code, or any exception before one is set, ends with -1.
        int mode = -1;
        handshake:
        try {
            // check the preparation result of the steps
            switch (this.steps.prepare()) {
            case 0:
                break;

            // Falls through to default: 4 maps to -7, and other nonzero results keep -1.
            case 4:
                mode = -7;
            default:
                break handshake;
            }

            // request the device challenge
            if (!c.offerCommandCode(0xF004)) {
                mode = -1;
                break handshake;
            }

            final byte[] data = attribute.poll(5000L, TimeUnit.MILLISECONDS);
            if (data == null) {
                // A poll timeout reports 3, distinct from send failures (-1).
                mode = 3;
                break handshake;
            }
            int state = this.status;
            if (state != 0) {
                mode = state == 2 ? -7 : -1;
                break handshake;
            }

            // let the steps compute the server response and challenge
            final byte[][] function = new byte[2][];
            final int challengeResult = this.steps.requestChallenge(data, function);
            if (challengeResult != 0) {
                mode = challengeResult;
                break handshake;
            }

            // send the server response, but reset the latch first
            this.responseLatch = new CountDownLatch(1);
            if (!c.offerWrite(0xF005, function[0], 2, 5000L)) {
                mode = -1;
                break handshake;
            }
            if (!this.responseLatch.await(5000L, TimeUnit.MILLISECONDS)) {
                mode = -1;
                break handshake;
            }
            state = this.status;
            if (state != 0) {
                mode = state == 3 ? -7 : -1;
                break handshake;
            }

            // send the server challenge, but reset the latch first
            this.responseLatch = new CountDownLatch(1);
            if (!c.offerWrite(0xF004, function[1], 2, 5000L)) {
                mode = -1;
                break handshake;
            }
            if (!this.responseLatch.await(5000L, TimeUnit.MILLISECONDS)) {
                mode = -1;
                break handshake;
            }
            state = this.status;
            if (state != 0) {
                mode = state == 3 ? -7 : -1;
                break handshake;
            }

            // request the device response to the server challenge
            if (!c.offerCommandCode(0xF005)) {
                mode = -1;
                break handshake;
            }

            final byte[] reply = attribute.poll(5000L, TimeUnit.MILLISECONDS);
            if (reply == null) {
                mode = 3;
                break handshake;
            }
            state = this.status;
            if (state != 0) {
                mode = state == 2 ? -7 : -1;
                break handshake;
            }

            // The server challenge is verified against the device reply.
            mode = this.steps.verifyResponse(function[1], reply);

            if (mode == 0) {
                c.onChannelReady(tx);
                // Bytes 12–15 are read big-endian. %02X prints negative bytes unsigned: 01 02 AB
                // FF gives 0x0102ABFF. Both arrays need at least 16 bytes.
                c.setTimeBase(Long.valueOf(String.format(
                                      "%02X%02X%02X%02X",
                                  data[12],
                                  data[13],
                                  data[14],
                                  data[15]
                                   ), 16));
                c.setTimeStep(Long.valueOf(String.format(
                                      "%02X%02X%02X%02X",
                                  function[1][12],
                                  function[1][13],
                                  function[1][14],
                                  function[1][15]
                                   ), 16));
            }
        } catch (Throwable tr) {
            // keep the result determined so far, unless the setup after verification failed
            if (mode == 0) mode = -1;
            if (tr instanceof InterruptedException) Thread.currentThread().interrupt();
        }
        // Runs on every path, including after exceptions.
        this.finish(mode);
    }

    /**
     * done is always set. succeeded is only ever set to true here.
     */
    public final void finish(int output) {
        // set the finished flag, and succeeded flag if output = 0
        this.done = true;
        if (output == 0) this.succeeded = true;
        // otherwise, stop the communication with the error code
        else this.connection.stopCommunication(output);
    }

    public interface ChallengeSteps {
        /**
         * Prepares the handshake process.
         *
         * @return 0 to continue, 4 to fail with -7, any other value to fail with -1.
         */
        int prepare();
        /**
         * On 0, populate[0] holds the server response and populate[1] the server challenge. A
         * nonzero value becomes the handshake result.
         */
        int requestChallenge(byte[] data, byte[][] populate);
        int verifyResponse(byte[] request, byte[] data);
    }

    public final class DefaultChallengeSteps implements ChallengeSteps {

        @Override public final int prepare(){
            return 0;
        }

        @Override public final int requestChallenge(byte[] data, byte[][] populate) {
            ChunkedTransfer tx = ChallengeHandshake.this;

            try {
                final JSONObject json = new JSONObject()
                      .put("version", "20141224")
                      .put("request", "getChallenge")
                      .put("masterUUID", tx.connection.getIdHex())
                      .put("deviceChallenge", BluetoothUtils.bytesToHex(data))
                      .put("clientInformation", BluetoothUtils.buildInfoJson());
                int[] rescode = new int[1];
                final byte[] byteInput = ValidationHttp.postRequest(2,
                       json, rescode);

                // 200 is parsed. 400 gives -1, and any other status -100. A missing key throws
                // JSONException, which also gives -1.
                switch (rescode[0]) {
                case 200:
                    final JSONObject object = new JSONObject(new String(byteInput, "UTF-8"));
                    populate[0] = BluetoothUtils.hexToBytes(object.getString(
                                "serverResponse"));
                    populate[1] = BluetoothUtils.hexToBytes(object.getString(
                                "serverChallenge"));
                    return 0;

                case 400:
                    return -1;

                default:
                    // unspecified response received
                    return -100;
                }
            } catch (JSONException | UnsupportedEncodingException ex) {
                return -1;
            }
        }

        @Override public final int verifyResponse(byte[] request, byte[] data) {
            ChunkedTransfer tx = ChallengeHandshake.this;

            try {
                final JSONObject json = new JSONObject()
                      .put("version", "20141224")
                      .put("request", "verifyResponse")
                      .put("masterUUID", tx.connection.getIdHex())
                      .put("serverChallenge", BluetoothUtils.bytesToHex(request))
                      .put("deviceResponse", BluetoothUtils.bytesToHex(data))
                      .put("clientInformation", BluetoothUtils.buildInfoJson());
                int[] rescode = new int[1];
                final byte[] byteInput = ValidationHttp.postRequest(2,
                       json, rescode);

                // check for successful return code
                switch (rescode[0]) {
                case 200:
                    // check the result value
                    if (new JSONObject(new String(byteInput, "UTF-8")).getString("result").equals("OK")) {
                        return 0;
                    }
                    return -7;

                case 400:
                    return -1;

                default:
                    // unspecified response received
                    return -100;
                }
            } catch (JSONException | UnsupportedEncodingException ex) {
                return -1;
            }
        }
    }
}
