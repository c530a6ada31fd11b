package app.bridge;

import java.nio.charset.StandardCharsets;

/**
 * Returns null when any step of the cipher setup or processing throws, so callers must check for
 * null instead of catching.
 */
public final class ByteCodec extends ManagerBase {

    public static ByteCodec instance;

    public static ByteCodec getInstance() {
        if (ByteCodec.instance == null)
            ByteCodec.instance = new ByteCodec();
        return ByteCodec.instance;
    }

    // The first argument is used as the cipher key, the second one is the processed data.
    public static byte[] encode(byte[] input, byte[] salt) {
        byte[] result = null;
        try {
            app.crypto.AesCipher cipher = new app.crypto.AesCipher();
            String keyText = new String(input, StandardCharsets.UTF_8);
            cipher.mode = 2;
            cipher.key = keyText.getBytes();
            result = cipher.process(salt, null);
        }
        catch (Exception e) {
        }
        return result;
    }

    // encode runs the cipher in mode 2 (decryption); decode is the name its callers use.
    public static byte[] decode(byte[] key, byte[] data) {
        return encode(key, data);
    }
}
