/*
 * Mutable record of one beacon sighting. It holds the device, UUID, signal readings,
 * identification flags and the path-loss tables used to judge proximity. isCandidate works out
 * whether the beacon lies within the Immediate range, and toString prints every field plus that
 * derived flag for logging.
 */
package app.beacon;

import android.bluetooth.BluetoothDevice;

import app.ble.BluetoothUtils;
import app.ble.DefaultThresholdMap;

import java.util.HashSet;
import java.util.Map;

public final class BeaconInfo {
    public boolean isValid;
    /**
     * -128 marks the transmit power as not reported; BeaconScanner uses the same value when the
     * advertisement has no type 10 entry.
     */
    public byte txPower = -128;
    public int protocolNumber;
    public int rssi;
    public String uniqueName;
    public BluetoothDevice device;
    public final Proximity proximity = Proximity.Unknown;
    public final HashSet types = new HashSet();
    public boolean isChecked;
    public boolean connectedAm1;
    public byte[] uuid;
    public boolean isUuidChanged;
    public Map<Proximity, Integer> pathloss;
    public boolean isNoMatchProximity;
    public DefaultThresholdMap iotsPathloss;
    public Map<Proximity, Integer> userPathloss;
    /**
     * Long.MIN_VALUE means no time has been recorded yet; the same applies to rssiTimestamp.
     */
    public long timeWhenInfoObtained = Long.MIN_VALUE;
    public long rssiTimestamp = Long.MIN_VALUE;
    public float rssiFloat;
    public long functionNumber = 0L;

    public boolean isCandidate() {
        boolean z = false;
        // Needs a pathloss table and a real RSSI reading; an RSSI of Integer.MIN_VALUE counts as
        // no reading and gives false.
        if (this.pathloss != null && this.rssi > Integer.MIN_VALUE) {
            int maxPathloss = ((Integer) this.pathloss.get(Proximity.Immediate)).intValue();
            // Path loss is transmit power minus RSSI. For example, txPower -59 and rssi -80 give
            // 21, which is a candidate when the Immediate limit is at least 21.
            if ((this.txPower - this.rssi) <= maxPathloss) {
                z = true;
            }
        }
        return z;
    }

    @Override
    public String toString() {
        return "[device=" + this.device +
                ",uuid=" + BluetoothUtils.bytesToHex(this.uuid) +
                ",rssi=" + this.rssi +
                ",txpwr=" + this.txPower +
                ",isValid=" + this.isValid +
                ",protocolNumber=" + this.protocolNumber +
                ",uniqueName=" + this.uniqueName +
                ",proximity=" + this.proximity +
                ",type=" + this.types +
                ",isChecked=" + this.isChecked +
                ",isUuidChanged=" + this.isUuidChanged +
                ",pathloss=" + this.pathloss +
                ",candidate=" + isCandidate() +
                ",functionNumber=" + this.functionNumber +
                ",isNoMatchProximity=" + this.isNoMatchProximity +
                ",iotspathloss=" + this.iotsPathloss +
                ",userspecifiedpathloss=" + this.userPathloss +
                ",timeWhenInfoObtained=" + this.timeWhenInfoObtained +
                ",mIsConnectedAm1=" + this.connectedAm1 +
                ",mRssiTimestamp=" + this.rssiTimestamp +
                ",mRssiFloatValue=" + this.rssiFloat;
    }
}
