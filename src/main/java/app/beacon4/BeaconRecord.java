/*
 * Copies the fields of one ranged app.beacon2 Beacon into an immutable value with value semantics:
 * equals and hashCode cover the same six fields, and toString lists them through a Describer
 * builder. The scanner builds one for each ranged beacon, keys the tracker's beacon map by its
 * major and minor, and passes it to the app.beacon4 Beacon constructor.
 */
package app.beacon4;

import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

import app.beacon2.Beacon;
import text.Describer;
import util.Equality;

/**
 * A snapshot of one ranged Beacon, used to build app.beacon4.Beacon entries.
 */
public final class BeaconRecord {
    public final UUID uuid;
    public final double accuracy;
    public final int major;
    public final int minor;
    public final app.beacon4.Beacon.Proximity proximity;
    public final int rssi;

    public BeaconRecord(Beacon beacon) {
        this.uuid = beacon.uuid;
        this.major = beacon.major;
        this.minor = beacon.minor;
        // The source enum constant is matched by its upper-cased name. Locale.US keeps the case
        // mapping independent of the device locale. A name with no matching constant makes valueOf
        // throw IllegalArgumentException, so construction fails.
        app.beacon4.Beacon.Proximity proximity = app.beacon4.Beacon.Proximity.valueOf(beacon.proximity.name().toUpperCase(Locale.US));
        this.proximity = proximity;
        this.accuracy = beacon.accuracy;
        // rssi takes the source beacon's txPower value rather than a separate signal reading.
        this.rssi = beacon.txPower;
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof BeaconRecord)) {
            return false;
        }

        BeaconRecord other = (BeaconRecord) obj;
        return Equality.areEqual(this.uuid, other.uuid)
                && Equality.areEqual(Integer.valueOf(this.major), Integer.valueOf(other.major))
                && Equality.areEqual(Integer.valueOf(this.minor), Integer.valueOf(other.minor))
                && Equality.areEqual(this.proximity, other.proximity)
                && Equality.areEqual(Double.valueOf(this.accuracy), Double.valueOf(other.accuracy))
                && Equality.areEqual(Integer.valueOf(this.rssi), Integer.valueOf(other.rssi));
    }

    @Override
    public final int hashCode() {
        // Hashes the same six fields that equals compares, in a fixed order. A field added to one
        // method must be added to the other, or equal records could hash differently.
        Object[] values = new Object[]{this.uuid, null, null, null, null, null};
        values[1] = this.major;
        values[2] = this.minor;
        values[3] = this.proximity;
        values[4] = this.accuracy;
        values[5] = this.rssi;
        return Arrays.hashCode(values);
    }

    @Override
    public final String toString() {
        Describer.DescriptionBuilder builder = Describer.describe(this);
        builder.add(this.uuid, "uuid");
        builder.addInt(this.major, "major");
        builder.addInt(this.minor, "minor");
        builder.add(this.proximity, "proximity");
        // Accuracy is added as text, so 1.5 is shown as "1.5".
        String accuracyText = String.valueOf(this.accuracy);
        builder.add(accuracyText, "accuracy");
        builder.addInt(this.rssi, "rssi");
        return builder.toString();
    }
}
