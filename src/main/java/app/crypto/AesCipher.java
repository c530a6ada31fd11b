package app.crypto;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES in CBC mode with PKCS#5 padding, for the web API's hce1 bodies (keyed with the access
 * token) and SecureStore's records (keyed with its 32-byte master key). mode 1 encrypts, mode 2
 * decrypts. A key of 16, 24 or 32 bytes is used as it is; any other length (an access token has
 * the length the server gives it) is replaced by its SHA-256 digest. Encryption writes the 16-byte
 * IV in front of the ciphertext (a random IV when none is given), so a decryption without an IV
 * reads it from there. process returns null on any failure.
 */
public class AesCipher {
    public int mode;
    public byte[] key;

    public byte[] process(byte[] data, byte[] iv) {
        try {
            byte[] k = key;
            if (k.length != 16 && k.length != 24 && k.length != 32) {
                k = MessageDigest.getInstance("SHA-256").digest(k);
            }
            SecretKeySpec spec = new SecretKeySpec(k, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            if (mode == 1) {
                if (iv == null) {
                    iv = new byte[16];
                    new SecureRandom().nextBytes(iv);
                }
                cipher.init(Cipher.ENCRYPT_MODE, spec, new IvParameterSpec(iv));
                byte[] body = cipher.doFinal(data);
                byte[] out = Arrays.copyOf(iv, iv.length + body.length);
                System.arraycopy(body, 0, out, iv.length, body.length);
                return out;
            }
            if (mode == 2) {
                if (iv == null) {
                    iv = Arrays.copyOfRange(data, 0, 16);
                    data = Arrays.copyOfRange(data, 16, data.length);
                }
                cipher.init(Cipher.DECRYPT_MODE, spec, new IvParameterSpec(iv));
                return cipher.doFinal(data);
            }
        } catch (Exception e) {
        }
        return null;
    }
}
