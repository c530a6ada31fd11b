/*
 * Static helpers for signing requests: a short MD5 token, an HMAC-SHA256 request signature, and
 * the current date in HTTP form. The date format gets its GMT time zone only in getInstance, so
 * getInstance must run before currentHttpDate for the fixed "+0000" suffix to hold.
 */
package app.bridge;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import app.geo.Timestamp;

public final class HubeaSigner extends BaseEntity {
    /**
     * Base64 of the 16-byte MD5 digest is 24 characters, of which only the first 16 are kept;
     * returns null on any failure.
     */
    public static String md5Token(byte[] data) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return new String(Base64.encode(digest.digest(data), Base64.NO_WRAP), StandardCharsets.UTF_8).substring(0, 16);
        } catch (Exception e) {}
        return null;
    }

    /**
     * Joins method, content type, content hash, date and endpoint with newlines, adding userData
     * on its own line when given, then signs with HMAC-SHA256 keyed by secret. The 32-byte digest
     * becomes 44 Base64 characters. Returns null on any failure, such as a null secret.
     */
    public static String signRequest(String secret, String method, String contentType, String contentHash, String date, String endpoint, String userData) {
        String message = String.format("%s\n%s\n%s\n%s\n%s%s", method, contentType, contentHash, date, endpoint, (userData != null) ? String.format("\n%s", userData) : "");
        try {
            byte[] k = secret.getBytes("UTF-8");
            byte[] m = message.getBytes("UTF-8");
            int digestSize = 32;
            byte[] result = new byte[digestSize];
            int kLen = k.length;
            int mLen = m.length;
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(k, "HmacSHA256"));
            byte[] digest = mac.doFinal(m);
            System.arraycopy(digest, 0, result, 0, digestSize);
            return Base64.encodeToString(result, Base64.NO_WRAP);
        } catch (Exception e) {
        }
        return null;
    }

    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss +0000", Locale.US);

    /**
     * Whole seconds from Timestamp times 1000, formatted under the format's lock because
     * SimpleDateFormat is not thread-safe.
     */
    public static String currentHttpDate() {
        Timestamp now = new Timestamp();
        DateFormat format = dateFormat;
        synchronized (format) {
            return format.format(new Date(((long) now.toSeconds()) * 1000));
        }
    }

    public static HubeaSigner instance;
    public static HubeaSigner getInstance() {
        if (instance == null) {
            instance = new HubeaSigner();
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        }
        return instance;
    }
}
