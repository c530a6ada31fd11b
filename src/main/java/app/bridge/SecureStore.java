/*
 * Keeps small string maps in encrypted files under the app-private "kc" directory, each file named
 * by hashing its key with hashFileName. getOrCreateKey supplies one 32-byte key, cached in
 * keyBytes and stored in its own file. saveSecureMap serializes a map to JSON and encrypts it with
 * AesCipher and a fresh random IV, while loadSecureMap decodes the file with ByteCodec and reads
 * the JSON back.
 */
package app.bridge;

import android.provider.Settings;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import app.crypto.AesCipher;
import org.json.JSONObject;

public final class SecureStore extends ManagerBase {
    public static SecureStore instance = null;
    public static byte [] keyBytes = null;

    /**
     * Values come back as strings through optString, whatever type was saved. It returns null for
     * a missing file, any failure or an empty map, so callers cannot tell those cases apart.
     */
    public static HashMap loadSecureMap(String key) {
        HashMap ret = new HashMap();
        try {
            String fileName = hashFileName(key);
            File file = new File(AppConfig.context.getDir("kc", android.content.Context.MODE_PRIVATE), fileName);
            if (file.exists()) {
                FileInputStream fis = new FileInputStream(file);
                byte [] buf = new byte[fis.available()];
                fis.read(buf);
                fis.close();
                ByteCodec codec = ByteCodec.getInstance();
                byte [] k = getOrCreateKey();
                byte[] decodedByte = codec.decode(k, buf);
                if (null != decodedByte) {
                    String jsonContent = new String(decodedByte);
                    JSONObject jo = new JSONObject(jsonContent);
                    Iterator<String> names = jo.keys();
                    while(names.hasNext()) {
                        String name = names.next();
                        ret.put(name, jo.optString(name));
                    }
                }
            }
        } catch (Exception e) {
            ret = null;
        }
        if (null == ret || 0 == ret.size()) {
            ret = null;
        }
        return ret;
    }

    /**
     * Takes the MD5 of the UTF-8 key and encodes it as URL-safe Base64 without padding or line
     * breaks. The 16-byte digest always gives a 22-character name with no slash, so the result is
     * usable as a file name.
     */
    public static String hashFileName(String val) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        byte [] bytes = val.getBytes("UTF-8");
        bytes = MessageDigest.getInstance("MD5").digest(bytes);
        String str = Base64.encodeToString(bytes, Base64.URL_SAFE|Base64.NO_PADDING|Base64.NO_WRAP);
        bytes = str.getBytes("UTF-8");
        str = new String(bytes);
        return str;
    }

    public static SecureStore getInstance() {
        if (null == instance) {
            instance = new SecureStore();
        }
        return instance;
    }

    /**
     * The key is loaded once per process. A failure returns null, and the next call tries again.
     */
    public static byte [] getOrCreateKey() {
        if (null != keyBytes) {
            return keyBytes;
        }
        try {
            String fileName = hashFileName("jp.co.belsabex.hubea.hmk");
            File file = new File(AppConfig.context.getDir("kc", android.content.Context.MODE_PRIVATE), fileName);
            if (file.exists()) {
                FileInputStream fis = new FileInputStream(file);
                keyBytes = new byte[32];
                fis.read(keyBytes);
                fis.close();
            } else {
                // A new key starts as an HMAC-SHA256 of a random UUID's 32 hex digits, keyed with
                // the device's ANDROID_ID.
                String androidID = Settings.Secure.getString(AppConfig.context.getContentResolver(), Settings.Secure.ANDROID_ID);
                byte [] bytes = androidID.getBytes();
                SecretKeySpec secretKey = new SecretKeySpec(bytes, "HmacSHA256");
                Mac mac = Mac.getInstance("HmacSHA256");
                mac.init(secretKey);
                bytes = UUID.randomUUID().toString().replace("-", "").getBytes("UTF-8");
                bytes = mac.doFinal(bytes);
                // The 32-byte MAC becomes 44 Base64 characters, and the first 32 of them, as ASCII
                // bytes, form the key.
                String str = Base64.encodeToString(bytes, Base64.NO_WRAP);
                bytes = str.getBytes("UTF-8");
                bytes = Arrays.copyOfRange(bytes, 0, 32);
                keyBytes = bytes;
                FileOutputStream fos = new FileOutputStream(file);
                fos.write(keyBytes);
                fos.close();
            }
        } catch (Exception e) {
            return null;
        }
        return keyBytes;
    }

    public static boolean saveSecureMap(String key, HashMap map) {
        boolean ret = false;
        try {
            JSONObject jo = new JSONObject(map);
            String jsonContent = jo.toString();
            ByteCodec.getInstance();
            // Each save draws a new 16-byte random IV.
            byte [] ivSpec = new byte[16];
            new SecureRandom().nextBytes(ivSpec);
            byte [] encodeKeyBytes = getOrCreateKey();
            byte [] encodeBytes = jsonContent.getBytes("UTF-8");
            AesCipher cipher = new AesCipher();
            // The key bytes are Base64 characters, which are ASCII, so this string round trip
            // yields the same bytes.
            String keyString = new String(encodeKeyBytes, StandardCharsets.UTF_8);
            cipher.mode = 1;
            cipher.key = keyString.getBytes();
            byte[] encodedByte = cipher.process(encodeBytes, ivSpec);
            if (null != encodedByte) {
                String fileName = hashFileName(key);
                File file = new File(AppConfig.context.getDir("kc", android.content.Context.MODE_PRIVATE), fileName);
                FileOutputStream fos = new FileOutputStream(file);
                fos.write(encodedByte);
                fos.close();
                // Returns true only after the encrypted bytes are written. A null cipher result or
                // an exception before the file is opened returns false and leaves any older file
                // untouched.
                ret = true;
            }
        } catch (Exception e) {
        }
        return ret;
    }
}
