/*
 * Holds one remembered BLE device record and converts it to and from a binary form using
 * DataOutputStream and DataInputStream. toBytes writes type, name and payload. Only when a device
 * is set does it add the address, service ids, timestamp, two five-entry proximity level maps and
 * the last event time. fromBytes reads in the same order and accepts records that end early.
 * Equality and hashing use type, the masked payload, name and device, so service ids, timestamps
 * and zone maps do not affect them.
 */
package app.ble;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import app.beacon.Proximity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class DeviceState {
    /**
     * Serialized only when device is non-null.
     */
    public long timestamp;
    public int type = 0;
    /**
     * Must be non-null for toBytes; equals and hashCode see only its masked bits, and only when it
     * is 16 bytes long.
     */
    public byte[] payload = null;
    public String name = "";
    public BluetoothDevice device = null;
    /**
     * Serialized in HashSet iteration order; fromBytes adds the ids back into a set, so that order
     * does not matter.
     */
    public final Set<Integer> serviceIds = Collections.synchronizedSet(new HashSet<>());
    /**
     * Either null or holding all five Proximity keys, because toBytes unboxes the value for each
     * key and a missing key throws NullPointerException.
     */
    public Map<Proximity, Integer> zoneLevelsPrimary;
    public Map<Proximity, Integer> zoneLevelsSecondary;
    /**
     * Long.MIN_VALUE until it is set or read back from a record.
     */
    public long lastEventTime;
    public long functionNumber;

    /**
     * Used by fromBytes; device and both zone maps start as null.
     */
    public DeviceState() {
        zoneLevelsPrimary = null;
        zoneLevelsSecondary = null;
        lastEventTime = Long.MIN_VALUE;
    }

    public DeviceState(BluetoothDevice device, byte[] payload, int type, String name) {
        zoneLevelsPrimary = null;
        zoneLevelsSecondary = null;
        lastEventTime = Long.MIN_VALUE;
        this.device = device;
        this.payload = payload;
        this.type = type;
        this.name = name;
    }

    /**
     * Stores the caller's maps as given, without copying them, so later changes by the caller show
     * through.
     */
    public DeviceState(BluetoothDevice device, byte[] payload, int type, String name,
            Map<Proximity, Integer> zoneLevelsPrimary, Map<Proximity, Integer> zoneLevelsSecondary) {
        lastEventTime = Long.MIN_VALUE;
        this.device = device;
        this.payload = payload;
        this.type = type;
        this.name = name;
        this.zoneLevelsPrimary = zoneLevelsPrimary;
        this.zoneLevelsSecondary = zoneLevelsSecondary;
    }

    /**
     * Reads fields in the order toBytes writes them. A stream that ends inside the device section
     * returns what was read so far, and a short read in either zone map or in the last event time
     * leaves that field at its default. An early end in type, name or payload length propagates as
     * an exception.
     */
    public static DeviceState fromBytes(Context context, byte[] data) throws IOException {
        DeviceState cached = new DeviceState();
        ByteArrayInputStream bytes = new ByteArrayInputStream(data);
        DataInputStream input = new DataInputStream(bytes);
        try {
            cached.type = input.readInt();
            cached.name = input.readUTF();
            byte[] fields = new byte[input.readInt()];
            // A negative stored length throws NegativeArraySizeException above. A single read on a
            // byte-array stream takes only what remains, so a truncated payload leaves trailing
            // zero bytes instead of failing.
            input.read(fields);
            cached.payload = fields;
            try {
                String addr = input.readUTF();
                // Rebuilds the device from its stored address; getRemoteDevice rejects a malformed
                // address with IllegalArgumentException, which is not caught here.
                cached.device = AdapterManager.instance.get(context).adapter.getRemoteDevice(addr);
                int count = input.readInt();
                for (int i = 0; i < count; i++) {
                    cached.serviceIds.add(input.readInt());
                }
                cached.timestamp = input.readLong();
            } catch (EOFException e) {
                // the record has no device section
                return cached;
            }
            // five MIN_VALUE entries mark a missing map
            try {
                int far = input.readInt();
                int near = input.readInt();
                int immediate = input.readInt();
                int touch = input.readInt();
                int unknown = input.readInt();
                if (far == Integer.MIN_VALUE && near == Integer.MIN_VALUE && immediate == Integer.MIN_VALUE && touch == Integer.MIN_VALUE && unknown == Integer.MIN_VALUE) {
                    cached.zoneLevelsPrimary = null;
                } else {
                    // Only the all-sentinel case maps to null; a map where just some values are
                    // MIN_VALUE is kept as read.
                    cached.zoneLevelsPrimary = new HashMap<>();
                    cached.zoneLevelsPrimary.put(Proximity.Far, Integer.valueOf(far));
                    cached.zoneLevelsPrimary.put(Proximity.Near, Integer.valueOf(near));
                    cached.zoneLevelsPrimary.put(Proximity.Immediate, Integer.valueOf(immediate));
                    cached.zoneLevelsPrimary.put(Proximity.Touch, Integer.valueOf(touch));
                    cached.zoneLevelsPrimary.put(Proximity.Unknown, Integer.valueOf(unknown));
                }
            } catch (IOException e2) {
            }
            // The secondary map uses the same five-value layout and sentinel rule as the primary
            // one.
            try {
                int far2 = input.readInt();
                int near2 = input.readInt();
                int immediate2 = input.readInt();
                int touch2 = input.readInt();
                int unknown2 = input.readInt();
                if (far2 == Integer.MIN_VALUE && near2 == Integer.MIN_VALUE && immediate2 == Integer.MIN_VALUE && touch2 == Integer.MIN_VALUE && unknown2 == Integer.MIN_VALUE) {
                    cached.zoneLevelsSecondary = null;
                } else {
                    cached.zoneLevelsSecondary = new HashMap<>();
                    cached.zoneLevelsSecondary.put(Proximity.Far, Integer.valueOf(far2));
                    cached.zoneLevelsSecondary.put(Proximity.Near, Integer.valueOf(near2));
                    cached.zoneLevelsSecondary.put(Proximity.Immediate, Integer.valueOf(immediate2));
                    cached.zoneLevelsSecondary.put(Proximity.Touch, Integer.valueOf(touch2));
                    cached.zoneLevelsSecondary.put(Proximity.Unknown, Integer.valueOf(unknown2));
                }
            } catch (IOException e3) {
            }
            try {
                // A record that ends before this long leaves lastEventTime at Long.MIN_VALUE.
                cached.lastEventTime = input.readLong();
            } catch (IOException e4) {
            }
        } finally {
            // The nested finally closes bytes even if closing input throws.
            try {
                input.close();
            } finally {
                bytes.close();
            }
        }
        return cached;
    }

    /**
     * Writes type, then name with writeUTF (more than 65535 encoded bytes throws
     * UTFDataFormatException), then the payload length and bytes. The device section is written
     * only when device is non-null, which matches the early end that fromBytes accepts after the
     * payload.
     */
    public byte[] toBytes() throws IOException {
        Set<Integer> ids = this.serviceIds;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(bos);
        byte[] result;
        try {
            output.writeInt(this.type);
            output.writeUTF(this.name);
            output.writeInt(this.payload.length);
            output.write(this.payload);
            if (this.device != null) {
                output.writeUTF(this.device.getAddress());
                output.writeInt(ids.size());
                for (Integer id : ids) {
                    output.writeInt(id.intValue());
                }
                output.writeLong(this.timestamp);
                // A null map is written as five Integer.MIN_VALUE values so that fromBytes reads
                // it back as null. A map whose five values are all MIN_VALUE therefore also reads
                // back as null. The Far, Near, Immediate, Touch, Unknown order must match
                // fromBytes.
                Map<Proximity, Integer> m = this.zoneLevelsPrimary;
                if (m != null) {
                    output.writeInt(m.get(Proximity.Far).intValue());
                    output.writeInt(this.zoneLevelsPrimary.get(Proximity.Near).intValue());
                    output.writeInt(this.zoneLevelsPrimary.get(Proximity.Immediate).intValue());
                    output.writeInt(this.zoneLevelsPrimary.get(Proximity.Touch).intValue());
                    output.writeInt(this.zoneLevelsPrimary.get(Proximity.Unknown).intValue());
                } else {
                    output.writeInt(Integer.MIN_VALUE);
                    output.writeInt(Integer.MIN_VALUE);
                    output.writeInt(Integer.MIN_VALUE);
                    output.writeInt(Integer.MIN_VALUE);
                    output.writeInt(Integer.MIN_VALUE);
                }
                if (this.zoneLevelsSecondary != null) {
                    output.writeInt(this.zoneLevelsSecondary.get(Proximity.Far).intValue());
                    output.writeInt(this.zoneLevelsSecondary.get(Proximity.Near).intValue());
                    output.writeInt(this.zoneLevelsSecondary.get(Proximity.Immediate).intValue());
                    output.writeInt(this.zoneLevelsSecondary.get(Proximity.Touch).intValue());
                    output.writeInt(this.zoneLevelsSecondary.get(Proximity.Unknown).intValue());
                } else {
                    output.writeInt(Integer.MIN_VALUE);
                    output.writeInt(Integer.MIN_VALUE);
                    output.writeInt(Integer.MIN_VALUE);
                    output.writeInt(Integer.MIN_VALUE);
                    output.writeInt(Integer.MIN_VALUE);
                }
                output.writeLong(this.lastEventTime);
            }
            result = bos.toByteArray();
        } finally {
            try {
                output.close();
            } finally {
                bos.close();
            }
        }
        return result;
    }

    /**
     * Compares type, then the payload through BluetoothUtils.matchesMask, then name and device.
     * Because matchesMask rejects any payload that is not 16 bytes, two states with null or
     * other-length payloads are equal only when they are the same object.
     */
    @Override
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        }
        if (!(other instanceof DeviceState)) {
            return false;
        }
        DeviceState that = (DeviceState) other;
        if (this == that) {
            return true;
        }
        if (this.type != that.type) {
            return false;
        }
        if (!BluetoothUtils.matchesMask(this.payload, that.payload)) {
            return false;
        }
        if (!this.name.equals(that.name)) {
            return false;
        }
        if (this.device == null) {
            return that.device == null;
        }
        return this.device.equals(that.device);
    }

    @Override
    public int hashCode() {
        // Combines the same fields as equals and hashes the masked payload, so states equal under
        // matchesMask get the same hash. A null or non-16-byte payload contributes
        // Arrays.hashCode(null), which is 0.
        int result = this.type + 31;
        byte[] maskedPayload = BluetoothUtils.applyMask(this.payload);
        int result2 = ((result * 31) + Arrays.hashCode(maskedPayload)) * 31;
        String name = this.name;
        int result3 = (result2 + (name == null ? 0 : name.hashCode())) * 31;
        BluetoothDevice bluetoothDevice = this.device;
        return result3 + (bluetoothDevice != null ? bluetoothDevice.hashCode() : 0);
    }
}
