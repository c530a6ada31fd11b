/*
 * Manages keys on a paired device over chunked transfer, pairing device commands with JSON
 * requests to a validation server. readKey combines the two: it optionally clears a key slot with
 * removeKey, pulls an encrypted message from the device, has the server decrypt it, and checks the
 * returned keyId. buildRequest stamps each request with a fixed version, the action name and the
 * connection's UUID in hex. disconnect hands over to the ChallengeHandshake in keyState when that
 * handshake's steps differ from their default, it is paused, or the connection is in compat mode.
 * AesTask supplies the AES steps for that handshake.
 */
package app.ble;

import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class KeyManager extends ChunkedTransfer {
    /**
     * getExtraCodes returns these, and checkKeyStatus requires the connection to support all
     * three.
     */
    public static final int[] KNOWN_ERRORS = {61456, 61458, 61457};
    /**
     * A single-thread executor runs submitted tasks one at a time, in submission order; isPending
     * polls the future kept in pendingCall.
     */
    public final ExecutorService executor;
    public Future<Integer> pendingCall;
    public ChallengeHandshake keyState;

    public KeyManager(PairingSession device) {
        super(device);
        this.executor = Executors.newSingleThreadExecutor();
        this.pendingCall = null;
    }

    public static ValidationResult sendRequest(JSONObject request) {
        int[] responseCode = new int[1];
        request.toString();
        // The one-element array is an out-parameter: postRequest fills its slot with the HTTP
        // status and returns the body bytes.
        byte[] body = ValidationHttp.postRequest(1, request, responseCode);
        return new ValidationResult(responseCode[0], body);
    }

    /**
     * Result codes: a nonzero removeKey or receiveMessage status passes through unchanged; -100
     * means a non-200 reply or a null key; 4 means the server's keyId differs from the requested
     * one; 0 comes with the decoded key bytes. Example: keyId 7 answered with keyId 8 yields code
     * 4 and null data.
     */
    public static KeyResponse readKey(KeyManager client, boolean clearCache, int keyId) throws JSONException {
        KeyResponse result;
        if (clearCache) {
            int status = client.removeKey(keyId);
            if (status != 0) {
                result = new KeyResponse(status, null);
                return result;
            }
        }

        int[] val5 = new int[1];
        // receiveMessage reports its status through val5; the returned bytes are used only when
        // that status is 0.
        byte[] message = client.receiveMessage(val5, 61457);
        int response = val5[0];
        if (response != 0) {
            result = new KeyResponse(response, null);
        } else {
            JSONObject request = client.buildRequest("decryptLocalKey", false);
            // NO_WRAP keeps the Base64 text on one line so it embeds in the JSON value without
            // line breaks.
            request.put("data", Base64.encodeToString(message, Base64.NO_WRAP));
            ValidationResult it = sendRequest(request);
            if (it.code != 200) {
                result = new KeyResponse(-100, null);
            } else {
                // The body is decoded with the platform default charset, and the parsed value must
                // be a JSON object, or the cast throws.
                JSONObject key = (JSONObject) new JSONTokener(new String(it.body)).nextValue();
                String base64Key = key.getString("key");
                if (base64Key == null) {
                    result = new KeyResponse(-100, null);
                } else if (keyId != key.getInt("keyId")) {
                    result = new KeyResponse(4, null);
                } else {
                    result = new KeyResponse(0, Base64.decode(base64Key, Base64.DEFAULT));
                }
            }
        }
        return result;
    }

    /**
     * DeleteKeyTask passes true to add the device model label as "central"; readKey passes false.
     */
    public final JSONObject buildRequest(String action, boolean includeCentralId) throws JSONException {
        JSONObject request = new JSONObject();
        request.put("version", "20140716");
        request.put("request", action);
        request.put("masterUUID", BluetoothUtils.uuidToHex(this.connection.getUuid()));
        if (includeCentralId) {
            request.put("central", BluetoothUtils.getModelLabel());
        }

        return request;
    }

    /**
     * A zero-timeout get polls without blocking. A timeout means the call is still running;
     * completion, failure or interruption all count as not pending, and so does a null future.
     */
    public final boolean isPending() {
        synchronized (this) {
            Future<Integer> pendingCall = this.pendingCall;
            if (pendingCall != null) {
                try {
                    pendingCall.get(0L, TimeUnit.MILLISECONDS);
                    return false;
                } catch (InterruptedException | ExecutionException exc) {
                    return false;
                } catch (TimeoutException e) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Passes a nonzero checkPreconditions(3) result through. When the preconditions pass, returns
     * -4 if the connection lacks support for any of KNOWN_ERRORS, and 0 otherwise.
     */
    public final int checkKeyStatus() {
        int result = this.checkPreconditions(3);
        if (result == 0) {
            int removed = -4;
            if (!connection.supportsAll(KNOWN_ERRORS)) {
                result = removed;
            }
        }

        return result;
    }

    public final int removeKey(int keyId) {
        // Packs the low 16 bits big-endian and drops the higher bits: keyId 258 becomes bytes 0x01
        // 0x02, and 65535 becomes 0xFF 0xFF.
        byte[] data = new byte[]{(byte) ((keyId & '\uff00') >> 8), (byte) ((keyId & 255) >> 0)};
        int result = this.sendCommand(5, data, 61458);
        // A -10 from sendCommand is reported to callers as 4.
        if (result == -10) {
            result = 4;
        }

        return result;
    }

    @Override
    public final int[] getExtraCodes() {
        return KNOWN_ERRORS;
    }

    @Override
    public final int[] buildCodes() {
        return new int[0];
    }

    @Override
    public final void disconnect() {
        // The handshake path replaces the plain disconnect. A paused handshake is unpaused and key
        // slot 0 is cleared first; in compat mode, slot 0 is cleared only while steps still equal
        // the default. runHandshake then continues with this manager. Otherwise ChunkedTransfer's
        // disconnect runs.
        if (keyState != null && (keyState.steps != keyState.defaultSteps || keyState.paused || connection.isCompatMode())) {
            if (keyState.paused) {
                keyState.paused = false;
                removeKey(0);
            } else if (connection.isCompatMode()) {
                if (keyState.steps == keyState.defaultSteps) {
                    removeKey(0);
                }
            }

            keyState.runHandshake(this);

        } else {
            super.disconnect();
        }
    }

    public interface KeyStep {
        int execute() throws JSONException;
    }


    /**
     * Status plus key bytes; readKey attaches data only when the code is 0.
     */
    public static final class KeyResponse {
        public int code;
        public final byte[] data;

        public KeyResponse(int code, byte[] data) {
            this.code = -1;
            this.code = code;
            this.data = data;
        }
    }

    public static final class ValidationResult {
        public final int code;
        public final byte[] body;

        public ValidationResult(int code, byte[] body) {
            this.code = code;
            this.body = body;
        }
    }

    /**
     * Adapts execute to Callable so a task can be submitted to an executor. call boxes the int
     * status and maps a JSONException to -1; other runtime exceptions escape to the caller or
     * Future.
     */
    public abstract static class KeyTask implements Callable, KeyStep {
        public KeyTask() {
        }

        @Override
        public final Object call() {
            int result;
            try {
                result = this.execute();
            } catch (JSONException e) {
                int[] val3 = KeyManager.KNOWN_ERRORS;
                result = -1;
            }
            return result;
        }
    }

    /**
     * Handshake steps backed by a raw AES key. prepare clears the key slot, requestChallenge
     * encrypts a challenge and adds a fresh 16-byte nonce, and verifyResponse checks the peer's
     * answer against the same encryption.
     */
    public final class AesTask implements ChallengeHandshake.ChallengeSteps {
        public final int keyId;
        public final byte[] keyBytes;
        public final KeyManager owner = KeyManager.this;
        public Cipher cipher;

        public AesTask(int keyId, byte[] keyBytes) {
            this.keyId = keyId;
            this.keyBytes = keyBytes;
        }

        @Override
        public final int prepare() {
            // The cipher is created on first use and reused after that. A missing algorithm or
            // padding returns -1 before any device command is sent.
            if (cipher == null) {
                try {
                    cipher = Cipher.getInstance("AES/ECB/NoPadding");
                } catch (NoSuchAlgorithmException exc) {
                    int[] codes = KeyManager.KNOWN_ERRORS;
                    return -1;
                } catch (NoSuchPaddingException exc) {
                    int[] codes = KeyManager.KNOWN_ERRORS;
                    return -1;
                }
            }

            // Returns the removeKey status for this key's slot, so a nonzero value stops the
            // handshake step.
            return owner.removeKey(keyId);
        }

        @Override
        public final int requestChallenge(byte[] challenge, byte[][] responseOut) {
            byte[] encrypted = null;
            int result = -1;

            try {
                // With ECB and NoPadding, the challenge length must be a multiple of 16 bytes and
                // keyBytes must be 16, 24 or 32 bytes long. Otherwise init or doFinal throws and
                // encrypted stays null.
                SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES/ECB/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, keySpec);
                encrypted = cipher.doFinal(challenge);
            } catch (InvalidKeyException | IllegalBlockSizeException | BadPaddingException e) {
                int[] codes = KeyManager.KNOWN_ERRORS;
            }

            // The nonce is filled even when encryption failed; in that case the slot-0 entry is
            // null and the result stays -1, so callers check the return first.
            responseOut[0] = encrypted;
            SecureRandom random = new SecureRandom();
            byte[] nonce = new byte[16];
            random.nextBytes(nonce);
            responseOut[1] = nonce;
            if (responseOut[0] != null)
                result = 0;

            return result;
        }

        @Override
        public final int verifyResponse(byte[] challenge, byte[] expectedResponse) {
            byte[] encrypted = null;

            try {
                SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES/ECB/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, keySpec);
                encrypted = cipher.doFinal(challenge);
            } catch (InvalidKeyException | IllegalBlockSizeException | BadPaddingException e) {
                int[] codes = KeyManager.KNOWN_ERRORS;
            }

            // Returns 0 when the encrypted challenge equals expectedResponse byte for byte, and -1
            // otherwise.
            return Arrays.equals(encrypted, expectedResponse) ? 0 : -1;
        }
    }
}
