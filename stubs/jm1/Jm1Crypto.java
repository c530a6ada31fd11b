/*
 * Stand-in part: the secret-key work that a JM1 device and its validation service share (the
 * real device firmware and the maker's server are not available). Both stubs in this folder use
 * it: the device (Jm1Device) and the service (ValidationService) hold the same 16-byte factory key
 * per device and build or check the opaque blobs the app only carries between them.
 */
package jm1;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class Jm1Crypto {
    /** Blob kinds, the first four bytes of a blob's decrypted header. */
    public static final String SET_KEY = "LKEY", DELETE_KEYS = "LDEL", READ_KEY = "LKRD",
            REGISTRY = "REGM", PAIR = "PAIR", BM1_CONFIG = "BM1C", BM1_REPLY = "BM1R";

    static final SecureRandom RANDOM = new SecureRandom();

    private Jm1Crypto() {
    }

    public static byte[] random(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    /** AES-128/ECB/NoPadding over whole 16-byte blocks, the cipher the session itself uses. */
    public static byte[] aes(byte[] key, byte[] data, boolean encrypt) {
        try {
            Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
            c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
            return c.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The challenge answer on both sides: AES of the first 16 bytes of the challenge. */
    public static byte[] answer(byte[] key, byte[] challenge) {
        return aes(key, Arrays.copyOf(challenge, 16), true);
    }

    /** Header block: 4-byte kind, 16-bit key id, 10 bytes of nonce. */
    public static byte[] header(String kind, int keyId, byte[] nonce10) {
        byte[] h = new byte[16];
        System.arraycopy(kind.getBytes(StandardCharsets.US_ASCII), 0, h, 0, 4);
        h[4] = (byte) (keyId >> 8);
        h[5] = (byte) keyId;
        System.arraycopy(nonce10, 0, h, 6, 10);
        return h;
    }

    /** Encrypts header + body (body a multiple of 16 bytes) with the factory key. */
    public static byte[] seal(byte[] key, String kind, int keyId, byte[] nonce10, byte[] body) {
        byte[] plain = new byte[16 + body.length];
        System.arraycopy(header(kind, keyId, nonce10), 0, plain, 0, 16);
        System.arraycopy(body, 0, plain, 16, body.length);
        return aes(key, plain, true);
    }

    /**
     * Decrypts a sealed blob and checks its kind; returns the plain bytes (header first) or null
     * when the blob was not made with this key for this kind.
     */
    public static byte[] open(byte[] key, String kind, byte[] blob) {
        if (blob == null || blob.length < 16 || blob.length % 16 != 0) return null;
        byte[] plain = aes(key, blob, false);
        String k = new String(plain, 0, 4, StandardCharsets.US_ASCII);
        return k.equals(kind) ? plain : null;
    }

    public static int keyIdOf(byte[] plain) {
        return ((plain[4] & 0xFF) << 8) | (plain[5] & 0xFF);
    }

    /** 20-byte pairing request: 4-byte nonce, then the sealed nonce and a digest of the central. */
    public static byte[] pairingRequest(byte[] key, String central) {
        byte[] nonce = random(4);
        byte[] block = new byte[16];
        System.arraycopy(PAIR.getBytes(StandardCharsets.US_ASCII), 0, block, 0, 4);
        System.arraycopy(nonce, 0, block, 4, 4);
        System.arraycopy(sha256(central), 0, block, 8, 8);
        byte[] out = new byte[20];
        System.arraycopy(nonce, 0, out, 0, 4);
        System.arraycopy(aes(key, block, true), 0, out, 4, 16);
        return out;
    }

    public static boolean checkPairingRequest(byte[] key, byte[] request) {
        if (request == null || request.length != 20) return false;
        byte[] block = aes(key, Arrays.copyOfRange(request, 4, 20), false);
        return new String(block, 0, 4, StandardCharsets.US_ASCII).equals(PAIR)
                && Arrays.equals(Arrays.copyOfRange(block, 4, 8), Arrays.copyOf(request, 4));
    }

    static byte[] sha256(String s) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(String.valueOf(s).getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b) sb.append(String.format("%02X", x));
        return sb.toString();
    }

    public static byte[] unhex(String s) {
        if (s == null || s.length() % 2 != 0) throw new IllegalArgumentException("bad hex");
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }
}
