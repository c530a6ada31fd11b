/*
 * Holds the state of one scanned beacon device in public fields that other code reads and writes
 * directly: identity strings, proximity UUID with major and minor, signal readings, link handles
 * and validation state. As a link and GATT listener it records error states and collects incoming
 * data chunks under the chunk list's own lock. toString builds a multi-line dump that prints only
 * the fields that are set, treating an rssi of Integer.MIN_VALUE and a txPower of -128 as unset,
 * and shows the password only as a length.
 */
package app.beacon3;

import java.util.ArrayList;
import java.util.Map;

import app.geo.Timestamp;

import app.beacon.Proximity;
import app.beacon.ScanService;
import app.ble.CommandQueue;
import app.gatt.GattDevice;
import app.gatt.GattListener;

import link.ByteSource;
import link.LinkListener;

import listener.Listener;
import link.PeripheralLink;

public final class BeaconDevice implements LinkListener, GattListener, Listener {
    public boolean flagA;
    public String proximityUUID;
    public int proximityMajor;
    public int proximityMinor;
    public boolean isTimeCounter;
    public String tokenId;
    public String tokenPassword;
    public int devState;
    public boolean didIdentified;
    public int jm1Type;
    public Map<Proximity, Integer> typeMap;
    public ScanService zeDevice;
    public boolean flagH;
    public String jm1UniqueName;
    public PeripheralLink zeBlockReceiver;
    public GattDevice zeBlockSender;
    public CommandQueue link;
    public boolean connected;
    public boolean paired;
    public int state;
    public int retryCount;
    public String jm1ProductCode;
    public String jm1ProductDesc;
    public boolean isNew;
    public boolean isNearest;
    public boolean didSelect;
    public boolean dispatchSuppressed;
    public boolean lookupFailed;
    public boolean flagZ;
    public int rssi;
    public byte txPower;
    public Timestamp updateTimer;
    /**
     * Chunks appended by onData; every access to this list has to synchronize on the list itself
     * to match the writer.
     */
    public final ArrayList<byte[]> dataChunks;
    public final ArrayList<Integer> types;
    public String serviceUUID;
    public String jm1UniqueID;
    public BeaconValidator.ValidateState legitimateness;

    /**
     * The sentinels set here mark rssi and txPower as not yet measured, and toString skips both
     * while they keep these values.
     */
    public BeaconDevice() {
        this.rssi = Integer.MIN_VALUE;
        this.txPower = -128;
        this.updateTimer = new Timestamp();
        this.dataChunks = new ArrayList<byte[]>();
        this.types = new ArrayList<Integer>();
    }

    /**
     * Only this constructor gives legitimateness a value, UNDEFINED, which toString prints by
     * name.
     */
    public BeaconDevice(String serviceUUID, String jm1UniqueID) {
        this();
        this.serviceUUID = serviceUUID;
        this.jm1UniqueID = jm1UniqueID;
        this.legitimateness = BeaconValidator.ValidateState.UNDEFINED;
    }

    /**
     * Reduces a service UUID string to eight hex characters taken from two fixed slices, so the
     * dashed and undashed forms of one UUID give the same key.
     */
    public static String toShortUuid(String serviceUUID) {
        if(serviceUUID != null) {
            // A 36-character string is taken as the dashed form, and any other length uses offsets
            // for the undashed form: 01234567-89ab-cdef-0123-456789abcdef gives ef from chars
            // 16-18 and 456789 from 24-30, and 0123456789abcdef0123456789abcdef gives the same
            // slices from 14-16 and 20-26, so both return ef456789; a non-36 string shorter than
            // 26 characters throws StringIndexOutOfBoundsException.
            int isLong = serviceUUID.length() == 36 ? 1 : 0;
            return serviceUUID.substring(isLong != 0 ? 16 : 14, isLong != 0 ? 18 : 16) + serviceUUID.substring(isLong != 0 ? 24 : 20, isLong != 0 ? 30 : 26);
        }

        // A null input raises an exception instead of returning null.
        throw new IllegalArgumentException("serviceUUID is null.");
    }

    @Override
    public final void onUpdate() {
    }

    @Override
    public final void onError(Integer state) {
        // The reported code is kept and the device is marked disconnected, so later readers see
        // both the failure and its code.
        this.state = state;
        this.connected = false;
    }

    @Override
    public final void onNotify() {
    }

    @Override
    public final void onData(ByteSource data) {
        byte[] bytes = data.getBytes();
        int length = bytes.length;
        synchronized (this.dataChunks) {
            // Empty payloads are dropped, so each stored chunk has at least one byte.
            if(bytes.length > 0) {
                this.dataChunks.add(bytes);
            }
        }
    }

    @Override  // java.lang.Object
    public final String toString() {
        StringBuilder stringBuilder;
        // Any throwable raised while formatting is caught and replaced by the short fallback
        // below, so printing a device never throws.
        try {
            stringBuilder = new StringBuilder("\nHDKPD(");
            stringBuilder.append("\n        updated        : ");
            if(this.updateTimer != null) {
                stringBuilder.append(this.updateTimer.format());
            }

            stringBuilder.append("\n        devState       : ");
            stringBuilder.append(this.devState);
            // Booleans are printed only when true, while devState and jm1Type are always printed,
            // even when zero.
            if(this.didIdentified) {
                stringBuilder.append("\n        didIdentified  : ");
                stringBuilder.append(this.didIdentified);
            }

            stringBuilder.append("\n        jm1Type        : ");
            stringBuilder.append(this.jm1Type);
            if(this.jm1UniqueID != null) {
                stringBuilder.append("\n        jm1UniqueID    : ");
                stringBuilder.append(this.jm1UniqueID);
            }

            if(this.serviceUUID != null) {
                stringBuilder.append("\n        serviceUUID    : ");
                stringBuilder.append(this.serviceUUID);
            }

            if(this.jm1UniqueName != null) {
                stringBuilder.append("\n        jm1UniqueName  : ");
                stringBuilder.append(this.jm1UniqueName);
            }

            if(this.jm1ProductCode != null) {
                stringBuilder.append("\n        jm1ProductCode : ");
                stringBuilder.append(this.jm1ProductCode);
            }

            if(this.jm1ProductDesc != null) {
                stringBuilder.append("\n        jm1ProductDesc : ");
                stringBuilder.append(this.jm1ProductDesc);
            }

            if(this.isNew) {
                stringBuilder.append("\n        isNew          : ");
                stringBuilder.append(this.isNew);
            }

            if(this.isNearest) {
                stringBuilder.append("\n        isNearest      : ");
                stringBuilder.append(this.isNearest);
            }

            if(this.didSelect) {
                stringBuilder.append("\n        didSelect      : ");
                stringBuilder.append(this.didSelect);
            }

            if(this.zeDevice != null) {
                stringBuilder.append("\n        zeDevice       : ");
                stringBuilder.append(this.zeDevice);
            }

            // Each tag is followed by ", ", so the types line ends in a trailing separator.
            if(this.zeDevice != null) {
                stringBuilder.append("\n        types          : ");
                Integer[] typeList = this.zeDevice.getTags();
                int count = typeList.length;
                for(int index = 0; index < count; ++index) {
                    stringBuilder.append(typeList[index]);
                    stringBuilder.append(", ");
                }
            }

            // Link handles are reported only as present, never dumped.
            if(this.zeBlockSender != null) {
                stringBuilder.append("\n        zeBlockSender  : true");
            }

            if(this.zeBlockReceiver != null) {
                stringBuilder.append("\n        zeBlockReceiver: true");
            }

            if(this.rssi != Integer.MIN_VALUE) {
                stringBuilder.append("\n        rssi           : ");
                stringBuilder.append(this.rssi);
            }

            if(this.txPower != -128) {
                stringBuilder.append("\n        txPower        : ");
                stringBuilder.append(this.txPower);
            }

            // The proximity triple prints as the UUID followed by (major,minor), for example (1,2)
            // for major 1 and minor 2.
            if(this.proximityUUID != null) {
                stringBuilder.append("\n        proximityUUID  : ");
                stringBuilder.append(this.proximityUUID);
                stringBuilder.append("(");
                stringBuilder.append(this.proximityMajor);
                stringBuilder.append(",");
                stringBuilder.append(this.proximityMinor);
                stringBuilder.append(")");
            }

            if(this.isTimeCounter) {
                stringBuilder.append("\n        isTimeCounter  : ");
                stringBuilder.append(this.isTimeCounter);
            }

            stringBuilder.append("\n        legitimateness : ");
            stringBuilder.append(this.legitimateness.name());
            if(this.tokenId != null) {
                stringBuilder.append("\n        tokenId        : ");
                stringBuilder.append(this.tokenId);
            }

            // Only the password's character count is written, followed by the word bytes.
            if(this.tokenPassword != null) {
                stringBuilder.append("\n        tokenPassword  : ");
                stringBuilder.append(this.tokenPassword.length());
                stringBuilder.append(" bytes.");
            }

            stringBuilder.append("\n)");
            return stringBuilder.toString();
        }
        catch(Throwable throwable) {
            // The fallback carries only the unique ID, which prints as null when that field is
            // unset.
            StringBuilder fallback = new StringBuilder("EXCEPTION:");
            String uniqueId = this.jm1UniqueID;
            fallback.append(uniqueId);
            return fallback.toString();
        }
    }
}
