/*
 * Tracks the beacons of one region and notification index. receive wraps a payload into a fixed
 * frame layout. processFrame then reads the index and format from byte 15 and maps the format to
 * an event type through EventTypeMapper. It looks up the Beacon by the 32-bit id in bytes 11 to
 * 14. On a hit it builds a BeaconFrame and passes it to the handler, cast to BeaconRegion, via
 * registerEntry. Frames with unknown ids go into a 15-entry cache, and beacons and recentFrames
 * are each locked separately.
 */
package app.beacon4;

import android.os.Looper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import util.ByteArrays;
import app.util.EventTypeMapper;
import identity.UniqueIdGenerator;
import app.beacon3.BeaconRegion;
import app.beacon2.Region;
import text.Describer;

import static util.Equality.equal;

public class RegionBeaconTracker {
    public static final int NONE = 0;

    // keeps the 15 most recently used frames
    public static final class FrameCache extends LinkedHashMap<Long, byte[]> {
        public FrameCache() {
            // Access order is on, so a lookup also refreshes an entry; removeEldestEntry runs
            // after each put, so adding a 16th entry evicts the least recently used one.
            super(15, 0.75f, true);
        }

        @Override
        public boolean removeEldestEntry(Map.Entry<Long, byte[]> entry) {
            return size() > 15;
        }
    }

    public RegionBeaconTracker(Region region, int index, UniqueIdFilter options, RegionCallback handler) {
        this.region = region;
        this.index = index;
        this.options = options;
        this.handler = handler;
    }

    public final Region region;
    public final int index;
    public final UniqueIdFilter options;
    public final RegionCallback handler;
    public final HashMap<Long, Beacon> beacons = new HashMap<Long, Beacon>();
    public final FrameCache recentFrames = new FrameCache();

    public void receive(int length, byte[] payload) {
        processFrame(buildFrame(length, payload));
    }

    // places the payload at offset 15, its length plus 7 at offset 7 and the id at offsets 11 to 14
    public static byte[] buildFrame(int length, byte[] payload) {
        // Length 0x01020304 with a 3-byte payload gives an 18-byte frame with byte 7 equal to 10
        // and bytes 11 to 14 equal to 01 02 03 04; processFrame reads byte 15, so an empty payload
        // makes it throw ArrayIndexOutOfBoundsException.
        byte[] frame = new byte[15 + payload.length];
        System.arraycopy(payload, 0, frame, 15, payload.length);
        frame[7] = (byte) (payload.length + 7);
        frame[11] = (byte) ((length >> 24) & 0xFF);
        frame[12] = (byte) ((length >> 16) & 0xFF);
        frame[13] = (byte) ((length >> 8) & 0xFF);
        frame[14] = (byte) ((length >> 0) & 0xFF);
        return frame;
    }

    public void processFrame(byte[] frame) {
        // The low three bits hold the index and bits 5 to 7 hold the format, so 0x45 gives index 5
        // and format 2; the final &7 keeps the format right for negative bytes too.
        int notificationIndex = frame[15] & 7;
        if (notificationIndex != index) {
            return;
        }
        int formatNumber = frame[15] >> 5 & 7;
        int notificationType;
        // Takes the first flag whose code equals the format number; if none matches, the frame is
        // dropped.
        int[] flags = EventTypeMapper.values(2);
        int type = NONE;
        for (int flag : flags) {
            if (EventTypeMapper.code(flag) == formatNumber) {
                type = flag;
                break;
            }
        }
        if (type == NONE) {
            return;
        }

        // UniqueID
        String uniqueIdString = String.format(
                "%02X%02X%02X%02X",
                frame[11],
                frame[12],
                frame[13],
                frame[14]);
        long uniqueIdLong = Long.valueOf(uniqueIdString, 16);
        Beacon cachedBeacon;
        synchronized (beacons) {
            cachedBeacon = beacons.get(uniqueIdLong);
        }
        // Frames whose id has no Beacon yet are cached and never dispatched.
        if (cachedBeacon == null) {
            cacheFrame(frame, uniqueIdLong);
            return;
        }

        // Type 2 frames carry a notification type at byte 16 and data from byte 17; a type 2 frame
        // of 16 bytes or fewer goes to UniqueIdGenerator.format and is dropped.
        if (type == 2) {
            if (frame.length <= 16) {
                UniqueIdGenerator.format(frame);
                return;
            }
            // 16オクテット目
            notificationType = frame[16];
        } else {
            notificationType = Integer.MAX_VALUE;
        }
        int payload1Index = type == 2 ? 9 : 8;
        // Byte 7 holds the payload length plus 7, so for a 5-byte type 2 payload it is 12, which
        // gives 3 data bytes at 17 to 19; payloads over 120 bytes make byte 7 negative and are
        // dropped.
        int dataLength = frame[7] - payload1Index;
        if (dataLength < 0) {
            return;
        }
        int offset = type == 2 ? 17 : 16;
        int dataOffset = offset + dataLength;
        byte[] data = ByteArrays.slice(offset, frame, dataOffset);
        BeaconFrame beaconFrame = new BeaconFrame(formatNumber, uniqueIdLong, notificationIndex, notificationType, data, cachedBeacon);

        boolean mainThreadOnly = System.getProperty("java.runtime.name").indexOf("Android") >= 0;
        if (mainThreadOnly) {
            Looper looper = Looper.getMainLooper();
            if (looper != null) {
                // compares the calling thread with the main thread; the result is not used
                equal(Thread.currentThread(), looper.getThread());
            }
        }
        ((BeaconRegion) handler).registerEntry(1, cachedBeacon.uuid, cachedBeacon.notificationIndex, beaconFrame);
    }

    /**
     * The frame is copied before caching, so later changes by the caller don't reach the stored
     * bytes.
     */
    public final void cacheFrame(byte[] frame, long uniqueIdLong) {
        try {
            byte[] duplicated = Arrays.copyOf(frame, frame.length);
            synchronized (recentFrames) {
                recentFrames.put(uniqueIdLong, duplicated);
            }
        } catch (Throwable exc) {
            // the frame is simply not cached
        }
    }

    @Override
    public final boolean equals(Object other) {
        if (!(other instanceof RegionBeaconTracker)) {
            return false;
        }
        RegionBeaconTracker otherSession = (RegionBeaconTracker) other;
        // The mutable beacons map takes part, so equality and hash change as beacons are added;
        // recentFrames is left out.
        return equal(this.region, otherSession.region)
                && equal(this.index, otherSession.index)
                && equal(this.options, otherSession.options)
                && equal(this.handler, otherSession.handler)
                && equal(this.beacons, otherSession.beacons);
    }

    @Override
    public final int hashCode() {
        return Arrays.hashCode(new Object[]{region, index, options, handler, beacons});
    }

    @Override
    public final String toString() {
        Describer.DescriptionBuilder builder = Describer.describe(this);
        builder.append(region, "uuid");
        builder.appendInt(index, "index");
        builder.append(options, "options");
        builder.append(handler, "handler");
        builder.append(beacons, "beacons");
        return builder.toString();
    }
}
