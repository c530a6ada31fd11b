/*
 * Holds one immutable scan result: RSSI, a sequence number, and whether the device is nearest,
 * newly found and connectable.
 */
package app.ble;

import app.beacon.ScanResultView;

public final class ScanResultInfo implements ScanResultView {

    public final int sequence;
    public final boolean isNearest;
    public final boolean isNewlyFound;
    public final boolean isConnectable;
    public final int rssi;

    public ScanResultInfo(
        final int rssi,
        final int sequence,
        final boolean isNearest,
        final boolean isNewlyFound,
        final boolean isConnectable)
    { this.isNearest = isNearest;
        this.isNewlyFound = isNewlyFound;
        this.rssi = rssi;
        this.isConnectable = isConnectable;
        this.sequence = sequence;
    }

    /**
     * The text shows isNearest, isNewlyFound and rssi only; sequence and isConnectable are left
     * out.
     */
    @Override
    public String toString() { return
        new StringBuilder().append("[")
          .append("isNearest=").append(isNearest)
          .append(",").append("isNewlyFound=").append(isNewlyFound)
          .append(",").append("rssi=").append(rssi)
          .append("]").toString();
    }
}
