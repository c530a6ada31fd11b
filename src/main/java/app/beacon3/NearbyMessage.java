package app.beacon3;

import app.beacon4.BeaconFrame;
import app.geo.Timestamp;
import app.geo.UuidValue;

/**
 * One belsabex notification received from a beacon (or set up by a schedule), keyed in a region by
 * its unique id and notification index.
 */
public final class NearbyMessage {
    public UuidValue namespaceId;
    /** The beacon's unique id, (major << 16) | minor. */
    public long majorMinor;
    /** The notification index. */
    public int index;
    /** The notification type. */
    public int contentType;
    public byte[] payload;
    /** When the notification was received. */
    public Timestamp callback;

    public NearbyMessage() {
    }

    public NearbyMessage(int eventType, int actNo, BeaconFrame frame, Timestamp time) {
        this.majorMinor = frame.uniqueId;
        this.index = actNo;
        this.contentType = frame.notificationType;
        this.payload = frame.data;
        this.callback = time;
    }

    public final void setup(int eventType, int kind, UuidValue namespaceId, int index, int contentType, byte[] payload,
            String uuid, int major, int minor, int txPower, double accuracy, app.beacon4.Beacon.Proximity proximity,
            Timestamp time) {
        this.namespaceId = namespaceId;
        this.majorMinor = ((long) major << 16) | minor;
        this.index = index;
        this.contentType = contentType;
        this.payload = payload;
        this.callback = time;
    }
}
