/*
 * Identifies one ranged beacon within a region by UUID, major, minor, TX power and region
 * identifier. Equality covers all five fields, so instances can key hash maps such as per-beacon
 * session tables. The nested holders carry timestamped state whose toString methods format it for
 * logs. PendingKeyQueue collects region identifiers under a lock on its map. When flushed or quit,
 * it looks each one up in the BeaconManager singleton, disposes the matching device and then
 * empties the map.
 */
package app.beacon3;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Base64;

import app.format.IntFormatter;
import app.geo.Timestamp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * BeaconRegionKey holds information about beacon regions
 */
public final class BeaconRegionKey {

    /**
     * Keep a copy of the beacon properties
     */
    public String proximityUuid;
    /**
     * The no-argument constructor leaves these at zero and the two strings null, so the fields
     * must be set before equals, hashCode or toString is used.
     */
    public int major, minor, txPower;
    /**
     * Internal region identifier
     */
    public String regionId;

    public BeaconRegionKey() {
    }

    /**
     * Rejects a null UUID or region identifier and a negative group or subgroup; txPower is stored
     * unchecked, so negative readings are accepted.
     */
    public BeaconRegionKey(int group, int subgroup, int txPower, String proximityUuid, String regionId) {
        if (proximityUuid == null || group < 0 || subgroup < 0 || regionId == null) {
            throw new IllegalArgumentException("proximityUUID is null.");
        }
        this.proximityUuid = proximityUuid;
        this.major = group;
        this.minor = subgroup;
        this.txPower = txPower;
        this.regionId = regionId;
    }

    @Override
    public final boolean equals(Object obj) {
        // The int fields are compared before the strings, so most mismatches are decided without a
        // string comparison; the UUID comparison is case-sensitive even though toString
        // upper-cases it.
        if (this == obj) {
            return true;
        } else if (obj == null || getClass() != obj.getClass()) {
            return false;
        } else {
            BeaconRegionKey other = (BeaconRegionKey) obj;
            if (this.major != other.major) {
                return false;
            } else if (this.minor != other.minor) {
                return false;
            } else if (this.txPower != other.txPower) {
                return false;
            } else if (!this.proximityUuid.equals(other.proximityUuid)) {
                return false;
            } else {
                return this.regionId.equals(other.regionId);
            }
        }
    }

    @Override
    public final int hashCode() {
        // Uses the same five fields as equals in a multiply-by-31 chain that wraps silently on
        // overflow; e.g. UUID hash 0, major 1, minor 2, txPower 3 and region hash 0 give 1, then
        // 33, then 1026, then 31806.
        int result = this.proximityUuid.hashCode();
        result = 31 * result + this.major;
        result = 31 * result + this.minor;
        result = 31 * result + this.txPower;
        result = 31 * result + this.regionId.hashCode();
        return result;
    }

    @Override
    public final String toString() {
        StringBuffer result = new StringBuffer();
        // Prints the prefix MBK:, the upper-cased UUID, then major, minor, txPower and region
        // identifier separated by commas.
        result.append("MBK:").append(this.proximityUuid.toUpperCase()).append(',');
        result.append(this.major).append(',');
        result.append(this.minor).append(',');
        result.append(this.txPower).append(',');
        result.append(this.regionId);
        return result.toString();
    }

    /**
     * Monitor status object
     */
    public static final class MonoFocusStatus {
        public int state;
        public BeaconEvent event;
        public Timestamp timestamp;

        @Override
        public final String toString() {
            return "(MonoFocusStatus: " + state + " " + timestamp.format() + ")";
        }
    }

    /**
     * Region aware notification date instance
     */
    public static final class RegionNotifyDate {
        public int state;
        public Timestamp date;

        @Override
        public final String toString() {
            return "(RegionNotifyDate: " + state + " " + date.format() + ")";
        }
    }

    /**
     * Next firable date instance
     */
    public static final class NextFirableDate {
        public boolean inside;
        public Timestamp date;

        @Override
        public final String toString() {
            return ("(NextFirableDate: " + (inside ? "inside" : "outside") + " " + date.format() + ")");
        }
    }

    /**
     * Ranging snapshot to keep last known state during ranging loop
     */
    public static final class RangingSnapshot {
        public int state;
        public byte[] data;
        public Timestamp date;

        @Override
        public final String toString() {
            StringBuilder result = new StringBuilder();
            // The class does not override hashCode, so this is the identity hash and tells
            // snapshot instances apart in logs; null data prints as empty brackets, and NO_WRAP
            // keeps the Base64 on one line.
            result.append("(RS:@").append(Integer.toHexString(this.hashCode()));
            result.append(", ").append(IntFormatter.formatStatus(this.state));
            result.append(", ").append(this.date.format());
            result.append(", CSD:[");
            if (this.data != null) {
                result.append(Base64.encodeToString(this.data, Base64.NO_WRAP));
            }
            result.append("])");
            return result.toString();
        }
    }

    /**
     * Simple Pending Key Queue to handle dispose requests
     */
    public static final class PendingKeyQueue {

        public static int counter = 1;

        public int serialNumber;
        public int scanId;
        public HandlerThread workerThread;
        public Handler workerHandler;
        /**
         * Used as a set: every stored value is 1 and only key presence matters; all access
         * synchronizes on this map.
         */
        public final HashMap<String, Integer> pendingKeys = new HashMap<String, Integer>();

        public final void addPendingKey(String key) {
            if (key != null) {
                synchronized (this.pendingKeys) {
                    // A key already present is left alone, so repeated adds lead to a single
                    // dispose at flush time.
                    if (pendingKeys.get(key) == null) {
                        pendingKeys.put(key, 1);
                    }
                }
            }
        }

        public final void flushPendingKeys() {
            synchronized (this.pendingKeys) {
                // The lock is held for the whole loop, so addPendingKey calls from other threads
                // wait until the flush ends; keys with no matching device are simply dropped by
                // the clear below.
                for (String rid : pendingKeys.keySet()) {
                    BeaconDevice device = BeaconManager.getInstance().findEntryIgnoreCase(rid);
                    if (device != null) {
                        int result[] = new int[]{-1};
                        BeaconManager.getInstance().dispose(device, result);
                    }
                }
                pendingKeys.clear();
            }
        }

        /** Ends the script chain: releases the devices it used and stops its thread. */
        public final void quit() {
            flushPendingKeys();
            // The pending keys are flushed on the calling thread before the worker thread is asked
            // to stop.
            workerThread.quitSafely();
        }

        @Override
        public final String toString() {
            StringBuilder result = new StringBuilder();
            result.append("(RHJS: ");
            result.append("sn:").append(serialNumber);
            result.append(",scID:").append(scanId);
            final Set<String> keys;
            synchronized (this.pendingKeys) {
                // The keys are copied under the lock so that the string building below runs
                // without holding it.
                keys = new HashSet<String>(pendingKeys.keySet());
            }
            if (keys.size() > 0) {
                result.append(",jm1:");
                for (String rid : keys) {
                    result.append(rid).append(", ");
                }
            }
            result.append(")");
            return result.toString();
        }
    }
}
