package app.ble;

import android.os.Build;

import java.io.UnsupportedEncodingException;

public final class DeviceIdHelper {

    public static final int seed;

    static {
        // seed is 0 whatever the fingerprint or serial holds.
        seed = 0;

        StringBuilder buf = new StringBuilder();
        String fingerprint = Build.FINGERPRINT;
        if (fingerprint != null) {
            buf.append(fingerprint);
        }

        // this field may not be available and may cause an exception
        String serialNum = null;
        // SERIAL is read reflectively, so a missing or inaccessible field leaves it null instead
        // of failing.
        try {
            serialNum = (String) Build.class.getField(
                    "SERIAL").get(null);
        } catch (Exception e2) {
        }
        if (serialNum != null) {
            buf.append(serialNum);
        }

        // A missing UTF-8 charset fails class initialization.
        try {
            buf.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("UTF-8 encoding not supported");
        }
    }

}
