/*
 * Static helpers for the BLE layer: a shared list of scan-callback wrappers fed by one
 * adapter-state receiver, plus byte, hex, UUID and TLV conversions and masked payload comparison.
 * register and unregister keep the receiver registered exactly while the listener list is
 * non-empty. Both guard the list with its own monitor, which onReceive also takes to copy it.
 * applyMask and matchesMask share maskBytes, and DeviceState uses them for hashing and equality,
 * so payloads that differ only in masked-out bits count as equal. findTlvValue feeds
 * extractReversedKey, which pulls a 16-byte value and reverses its byte order.
 */
package app.ble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import app.core.AppContainer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class BluetoothUtils {
    /**
     * Per-byte AND mask over 16-byte payloads: a zero byte drops that position from comparison and
     * hashing, and a partial byte keeps only its set bits.
     */
    public static final byte[] maskBytes = {0, 0, 0, 0, -1, -1, -16, -1, -64, 0, -1, -1, -1, 0, 0, 0};
    /**
     * Guarded by its own monitor; register checks contains first, so it holds at most one wrapper
     * per key as KeyWrapper.equals decides.
     */
    public static final ArrayList<KeyWrapper> listeners = new ArrayList<>();
    public static final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            boolean enabled;
            ArrayList<KeyWrapper> arrayList;
            // Copy under the lock so the loop below runs without holding it, and register or
            // unregister on other threads cannot change the list during iteration.
            synchronized (listeners) {
                arrayList = new ArrayList<>(listeners);
            }
            int state = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", 0);
            intent.getIntExtra("android.bluetooth.adapter.extra.PREVIOUS_STATE", 0);
            for (KeyWrapper kw : arrayList) {
                // For state 10 or 13, an inactive wrapper has its key stopped and is marked
                // active, while an already active one is skipped by continue and left unchanged.
                // States 11 and 12 mark the wrapper inactive, and any other state keeps its flag
                // as it was.
                switch (state) {
                    case 10:
                    case 13:
                        if (!kw.active) {
                            kw.key.stop();
                            enabled = true;
                            break;
                        }
                        continue;
                    case 11:
                        enabled = false;
                        break;
                    case 12:
                        enabled = false;
                        break;
                    default:
                        enabled = kw.active;
                        break;
                }
                kw.active = enabled;
            }
        }
    };

    /**
     * Wraps the key only to compare it against stored wrappers, so a duplicate key is ignored. The
     * receiver is registered inside the lock, so a concurrent unregister cannot observe the list
     * between the add and the registration.
     */
    public static void register(Context context, ScanCallbackCompat key) {
        KeyWrapper kw = new KeyWrapper(key);
        boolean empty = false;
        synchronized (listeners) {
            if (!listeners.contains(kw)) {
                if (listeners.isEmpty()) {
                    empty = true;
                }
                listeners.add(kw);
                // the receiver is registered with the first listener only
                if (empty) {
                    ContextWrapper wrapper = new ContextWrapper(context);
                    wrapper.registerReceiver(stateReceiver, new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED"));
                }
            }
        }
    }

    /**
     * Removes the wrapper equal to one built from key and unregisters the receiver when that
     * empties the list. Removing a key that is not present does nothing, so this method
     * unregisters the receiver once per empty-to-non-empty cycle started by register.
     */
    public static void unregister(Context context, ScanCallbackCompat key) {
        KeyWrapper kw = new KeyWrapper(key);
        synchronized (listeners) {
            if (listeners.remove(kw)) {
                if (listeners.isEmpty()) {
                    ContextWrapper wrapper = new ContextWrapper(context);
                    wrapper.unregisterReceiver(stateReceiver);
                }
            }
        }
    }

    /**
     * Drops the dashes and upper-cases the digits, e.g. 12345678-9abc-def0-1234-56789abcdef0
     * becomes 123456789ABCDEF0123456789ABCDEF0.
     */
    public static String uuidToHex(UUID uuid) {
        String id = uuid.toString();
        return id.replace("-", "").toUpperCase();
    }

    /**
     * Returns the upper 32 bits of the UUID only when the lower 32 bits of the most significant
     * half and the whole least significant half equal the fixed constants below; otherwise it
     * returns -1. The cast keeps the raw 32 bits, so an id with its top bit set comes back as a
     * negative int.
     */
    public static int extractShortId(UUID uuid) {
        int uuidId = -1;
        long msb = uuid.getMostSignificantBits();
        long lsb = uuid.getLeastSignificantBits();
        long test = 4294967295L & msb;
        if (test == 620118016 && lsb == -6917529027641081856L) {
            uuidId = (int) (msb >> 32);
        }
        return uuidId;
    }

    /**
     * Looks up the TLV record of type 7 and returns its first 16 bytes in reverse order, so
     * val[15] becomes key[0] and val[0] becomes key[15]; any bytes past 16 are ignored. Returns
     * null when the record is absent or shorter than 16 bytes.
     */
    public static byte[] extractReversedKey(byte[] body) {
        byte[] val = findTlvValue(7, body);
        if (val == null || val.length < 16) {
            return null;
        }
        byte[] key = new byte[16];
        for (int i = 0; i < 16; i++) {
            key[i] = val[((16 - i) - 1) & 255];
        }
        return key;
    }

    /**
     * Pads an odd-length string with a leading zero, so "abc" is read as "0abc" and yields {0x0A,
     * 0xBC}. Non-hex characters are not rejected: Character.digit returns -1 for them and that
     * value is ORed into the byte.
     */
    public static byte[] hexToBytes(String hex) {
        if (hex.length() % 2 != 0) {
            hex = "0" + hex;
        }
        byte[] buf = new byte[hex.length() / 2];
        int len = hex.length();
        for (int i = 0; i < len; i += 2) {
            buf[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4) | Character.digit(hex.charAt(i + 1), 16));
        }
        return buf;
    }

    // records are laid out as [length][type][value...], length counting type and value
    public static byte[] findTlvValue(int code, byte[] data) {
        // Walks records from the start and returns a copy of the value of the first record whose
        // type byte equals code. Example: data {3, 7, 0xAA, 0xBB, 2, 9, 0xCC} with code 9 skips
        // the first record (end 4), matches the second (end 7) and returns {0xCC}.
        int index = 0;
        while (index < data.length) {
            int len = data[index] & 255;
            // A zero length or a record running past the array ends the walk with null instead of
            // an exception. A record of length 1 matches with an empty value.
            if (len <= 0) {
                break;
            }
            int end = len + 1 + index;
            if (end > data.length) {
                break;
            }
            int index2 = index + 1;
            if ((data[index2] & 255) == code) {
                int index3 = index2 + 1;
                return Arrays.copyOfRange(data, index3, (len + index3) - 1);
            }
            index = end;
        }
        return null;
    }

    /**
     * Writes the low 16 bits of value little-endian at index and index+1 and drops higher bits, so
     * 0x12345 stores {0x45, 0x23}.
     */
    public static void putShortLe(int index, byte[] buf, int value) {
        buf[index + 0] = (byte) (value & 255);
        buf[index + 1] = (byte) ((65280 & value) >> 8);
    }

    /**
     * Two upper-case digits per byte with no separator; %02X prints a negative Byte as its
     * unsigned value, so -1 gives "FF".
     */
    public static String bytesToHex(byte[] data) {
        int len = data.length;
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < len; i++) {
            buf.append(String.format("%02X", Byte.valueOf(data[i])));
        }
        return buf.toString();
    }

    public static void dumpBytes(byte[] b) {
        // Returning on empty input also keeps setLength below from being passed -1.
        if (b.length == 0) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < b.length; i++) {
            sb.append(String.format("%02x ", Byte.valueOf(b[i])));
        }
        sb.setLength(sb.length() - 1);
    }

    /**
     * Builds JSON with the model label, the OS release (an empty string when Build.VERSION.RELEASE
     * is null) and a fixed sdkVersion string.
     */
    public static JSONObject buildInfoJson() throws JSONException {
        Object obj;
        JSONObject json = new JSONObject();
        json.put("model", getModelLabel());
        String str = Build.VERSION.RELEASE;
        if (str == null) {
            obj = "";
        } else {
            obj = str;
        }
        json.put("osVersion", obj);
        AppContainer.getInstance();
        json.put("sdkVersion", "a:1.6.5.r44664");
        return json;
    }

    /**
     * Prefixes the device model with "a:", using an empty string when Build.MODEL is null, so
     * model "X" yields "a:X".
     */
    public static String getModelLabel() {
        Object[] objArr = new Object[1];
        objArr[0] = Build.MODEL == null ? "" : Build.MODEL;
        return String.format("a:%s", objArr);
    }

    public static void logStackTrace(Throwable e) {
        try {
            // Indexing [0] throws on an empty stack trace, and the catch below handles that case.
            StackTraceElement element = e.getStackTrace()[0];
            element.getClassName();
            element.getMethodName();
            element.getFileName();
            element.getLineNumber();
        } catch (Throwable t) {
            e.toString();
        }
    }

    public static void logError(Throwable e) {
        logStackTrace(e);
    }

    /**
     * Returns a new 16-byte array ANDed with maskBytes, or null unless the input is exactly 16
     * bytes. DeviceState.hashCode hashes this result, and Arrays.hashCode gives 0 for null.
     */
    public static byte[] applyMask(byte[] data) {
        if (data == null || data.length != 16) {
            return null;
        }
        byte[] out = new byte[data.length];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) (data[i] & maskBytes[i]);
        }
        return out;
    }

    /**
     * Compares only the masked bits, so payloads equal here also have equal applyMask results,
     * which keeps DeviceState.equals and hashCode consistent. Any null or non-16-byte argument
     * gives false, even when both arguments are null.
     */
    public static boolean matchesMask(byte[] payload1, byte[] payload2) {
        if (payload1 == null || payload1.length != 16 || payload2 == null || payload2.length != 16) {
            return false;
        }
        for (int i = 0; i < 16; i++) {
            if ((payload1[i] & maskBytes[i]) != (payload2[i] & maskBytes[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Formats bytes 7, 10, 11 and 12 as eight upper-case hex characters. data must hold at least
     * 13 bytes, or ArrayIndexOutOfBoundsException is thrown.
     */
    public static String shortAddressHex(byte[] data) {
        StringBuilder sb = new StringBuilder(8);
        sb.append(String.format("%02X", Byte.valueOf(data[7]))).append(String.format("%02X", Byte.valueOf(data[10]))).append(String.format("%02X", Byte.valueOf(data[11]))).append(String.format("%02X", Byte.valueOf(data[12])));
        return sb.toString();
    }

    /**
     * Returns the AdapterManager for the context only while its adapter reports enabled, and null
     * otherwise, so callers must check for null.
     */
    public static AdapterManager getEnabledAdapter(Context context) {
        AdapterManager adapterHolderLookup = AdapterManager.instance.get(context);
        if (!adapterHolderLookup.adapter.isEnabled()) {
            return null;
        }
        return adapterHolderLookup;
    }
}
