/*
 * Holds one detected beacon as immutable values, built either from a BeaconRecord plus a
 * notification index or by reading a Parcel in the same order that writeToParcel writes it. The
 * unique id is derived from major and minor through UniqueIdGenerator. It is kept both as a long
 * and as an uppercase hex string. The hex string is never parceled; both constructors rebuild it
 * from the long. Equality and hashing cover every field except that string, which follows from the
 * long.
 */
package app.beacon4;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

import identity.UniqueIdGenerator;
import text.Describer;

import static util.Equality.equal;

public final class Beacon implements Parcelable {
    /**
     * Android uses CREATOR to rebuild a Beacon from a Parcel, so it must delegate to the Parcel
     * constructor below.
     */
    public static final Creator<Beacon> CREATOR = new Creator<Beacon>() {
        public Beacon createFromParcel(Parcel source) {
            return new Beacon(source);
        }

        public Beacon[] newArray(int size) {
            return new Beacon[size];
        }
    };

    /** Proximity */
    public enum Proximity {
        FAR,
        IMMEDIATE,
        NEAR,
        UNKNOWN,
    }

    public final UUID uuid;
    public final int major;
    public final int minor;
    public final Proximity proximity;
    public final double accuracy;
    public final int rssi;
    public final long uniqueIdValue;
    public final String uniqueIdHex;
    public final int notificationIndex;

    public Beacon(BeaconRecord record, int notificationIndex) {
        // The record's uuid goes through its string form, so any type whose toString yields a UUID
        // string works; a malformed string throws IllegalArgumentException.
        this.uuid = UUID.fromString(record.uuid.toString());
        this.major = record.major;
        this.minor = record.minor;
        // Matches by constant name, uppercased with Locale.US so the device locale cannot change
        // letters; a name with no matching constant throws IllegalArgumentException.
        this.proximity = Proximity.valueOf(record.proximity.name().toUpperCase(Locale.US));
        this.accuracy = record.accuracy;
        this.rssi = record.rssi;
        this.uniqueIdValue = UniqueIdGenerator.generate(this.major, this.minor);
        // %08X pads to at least eight hex digits, so 255 becomes 000000FF, while values wider than
        // 32 bits print more digits.
        this.uniqueIdHex = String.format("%08X", this.uniqueIdValue);
        this.notificationIndex = notificationIndex;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * The field order here must match the Parcel constructor exactly, or every later read would be
     * misaligned.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(this.uuid);
        dest.writeInt(this.major);
        dest.writeInt(this.minor);
        dest.writeSerializable(this.proximity);
        dest.writeDouble(this.accuracy);
        dest.writeInt(this.rssi);
        dest.writeLong(this.uniqueIdValue);
        dest.writeInt(this.notificationIndex);
    }

    public Beacon(Parcel source) {
        this.uuid = (UUID) source.readSerializable();
        this.major = source.readInt();
        this.minor = source.readInt();
        this.proximity = (Proximity) source.readSerializable();
        this.accuracy = source.readDouble();
        this.rssi = source.readInt();
        this.uniqueIdValue = source.readLong();
        // Rebuilt the same way as in the record constructor, so both paths give the same string
        // for the same id.
        this.uniqueIdHex = String.format("%08X", this.uniqueIdValue);
        this.notificationIndex = source.readInt();
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Beacon)) {
            return false;
        }
        Beacon otherSession = (Beacon) other;
        return equal(this.uuid, otherSession.uuid)
                && equal(this.major, otherSession.major)
                && equal(this.minor, otherSession.minor)
                && equal(this.proximity, otherSession.proximity)
                && equal(this.accuracy, otherSession.accuracy)
                && equal(this.rssi, otherSession.rssi)
                && equal(this.uniqueIdValue, otherSession.uniqueIdValue)
                && equal(this.notificationIndex, otherSession.notificationIndex)
                ;
    }

    @Override
    public int hashCode() {
        // The primitives are boxed into the array, so this hash covers the same eight fields that
        // equals compares.
        return Arrays.hashCode(new Object[]{uuid, major, minor, proximity, accuracy, rssi, uniqueIdValue, notificationIndex});
    }

    @Override
    public String toString() {
        Describer.DescriptionBuilder builder = Describer.describe(this);
        builder.append(uuid, "uuid");
        builder.appendInt(major, "major");
        builder.appendInt(minor, "minor");
        builder.append(proximity, "proximity");
        builder.append(String.valueOf(accuracy), "accuracy");
        builder.appendInt(rssi, "rssi");
        // The id is printed in decimal here, not in the hex form kept in uniqueIdHex.
        builder.append(String.valueOf(uniqueIdValue), "uniqueId");
        builder.appendInt(notificationIndex, "notificationIndex");
        return builder.toString();
    }
}
