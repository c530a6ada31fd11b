/*
 * Holds the payload bytes of one beacon frame together with its format number, unique id,
 * notification index, notification type and owning Beacon; RegionBeaconTracker creates these from
 * raw frames. In the parcel form the data length comes first, then the scalars, the bytes and the
 * nested Beacon. The Parcel constructor reads them in that order and uses the leading length to
 * size the array before readByteArray fills it.
 */
package app.beacon4;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

import text.Describer;

import static util.Equality.equal;

/**
 * <p>represents each frame data of beacon.</p>
 */
public final class BeaconFrame implements Parcelable {
    public static final Creator<BeaconFrame> CREATOR = new Creator<BeaconFrame>() {
        public BeaconFrame createFromParcel(Parcel source) {
            return new BeaconFrame(source);
        }

        public BeaconFrame[] newArray(int size) {
            return new BeaconFrame[size];
        }
    };

    /**
     * The data array is stored as given, without a copy, so later changes to it by the caller show
     * through this frame.
     */
    public BeaconFrame (int formatNumber, long uniqueId, int notificationIndex, int notificationType, byte[] data, Beacon beacon) {
        this.formatNumber = formatNumber;
        this.uniqueId = uniqueId;
        this.notificationIndex = notificationIndex;
        this.notificationType = notificationType;
        this.data = data;
        this.beacon = beacon;
    }

    public final int formatNumber;
    public final long uniqueId;
    public final int notificationIndex;
    public final int notificationType;
    public final byte[] data;
    public final Beacon beacon;

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // The length goes first so the reader can allocate an array of exactly the size
        // readByteArray expects.
        dest.writeInt(data.length);
        dest.writeInt(formatNumber);
        dest.writeLong(uniqueId);
        dest.writeInt(notificationIndex);
        dest.writeInt(notificationType);
        dest.writeByteArray(this.data);
        // The nested Beacon is written with writeParcelable and read back with Beacon's own class
        // loader.
        dest.writeParcelable(beacon, 0);
    }

    public BeaconFrame(Parcel source) {
        int dataLength = source.readInt();
        this.formatNumber = source.readInt();
        this.uniqueId = source.readLong();
        this.notificationIndex = source.readInt();
        this.notificationType = source.readInt();
        byte[] data = new byte[dataLength];
        source.readByteArray(data);
        this.data = data;
        this.beacon = source.readParcelable(Beacon.class.getClassLoader());
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof BeaconFrame)) {
            return false;
        }
        BeaconFrame otherSession = (BeaconFrame) other;
        return equal(this.formatNumber, otherSession.formatNumber)
                && equal(this.uniqueId, otherSession.uniqueId)
                && equal(this.notificationIndex, otherSession.notificationIndex)
                && equal(this.notificationType, otherSession.notificationType)
                && equal(this.data, otherSession.data)
                && equal(this.beacon, otherSession.beacon);
    }

    @Override
    public int hashCode() {
        // The data array is hashed by content through Arrays.hashCode, so equal byte contents give
        // the same hash.
        return Arrays.hashCode(new Object[]{formatNumber, uniqueId, notificationIndex, notificationType, Arrays.hashCode(data), beacon});
    }

    @Override
    public String toString() {
        Describer.DescriptionBuilder builder = Describer.describe(this);
        builder.appendInt(formatNumber, "formatNumber");
        builder.append(String.valueOf(uniqueId), "uniqueId");
        builder.appendInt(notificationIndex, "notificationIndex");
        builder.appendInt(notificationType, "notificationType");
        StringBuilder dataBuilder = new StringBuilder();
        // Each byte becomes two uppercase hex digits, and negative bytes print unsigned, so the
        // bytes {10, -1} give "0AFF".
        for (int i = 0; i < data.length; i++) {
            dataBuilder.append(String.format("%02X", data[i]));
        }
        builder.append(dataBuilder.toString(), "data");
        builder.append(beacon, "beacon");
        return builder.toString();
    }
}
