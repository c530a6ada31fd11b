/*
 * Holds one ranged beacon's identity (device, UUID, major, minor) together with its latest
 * measurements, built from a BeaconSample, from bare ids, or back from a Parcel. Identity fields
 * are final, while accuracy, proximity, rssi, timestamp and txPower stay mutable. Because equals
 * and hashCode use only the identity, a beacon keeps its place in hashed collections while its
 * readings change. writeToParcel and the Parcel constructor must keep the same field order, and
 * PROXIMITY_ORDER sorts beacons by accuracy with unknown values last.
 */
package app.beacon2;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Comparator;
import java.util.UUID;

public final class Beacon implements Parcelable {
        /**
         * Estimated distance; -1 means unknown, and PROXIMITY_ORDER treats any negative value as
         * farther than every known one.
         */
        public double accuracy;
        /**
         * Lazily filled cache for toString; every field it prints is final, so the cached text
         * does not go stale.
         */
        public String description;
        public final BluetoothDevice device;
        public final int major;
        public final int minor;
        public Proximity proximity;
        public int rssi;
        public long timestamp;
        public int txPower;
        public final UUID uuid;

        public static enum Proximity {
             Unknown,
             Immediate,
             Near,
             Far
        }

        /**
         * While the sample is dirty, its history is refreshed first, so the mean RSSI, proximity
         * and distance copied here come from the buffered readings. update clears dirty unless it
         * found no new reading and returned early, so the later checks only repeat in that case.
         * This beacon's txPower takes the sample's meanRssi, its rssi takes the sample's txPower,
         * and its accuracy takes the sample's distance.
         */
        public Beacon(BeaconSample beaconSample) {
                this(beaconSample.device, beaconSample.uuid, beaconSample.major, beaconSample.minor);

                if(beaconSample.dirty) {
                        beaconSample.rssiHistory.update();
                }

                this.txPower = beaconSample.meanRssi;
                if(beaconSample.dirty) {
                        beaconSample.rssiHistory.update();
                }

                this.proximity = beaconSample.proximity;
                if(beaconSample.dirty) {
                        beaconSample.rssiHistory.update();
                }

                this.accuracy = beaconSample.distance;
                this.timestamp = beaconSample.timestamp;
                this.rssi = beaconSample.txPower;
        }

        /**
         * Leaves proximity null, rssi, timestamp and txPower zero, and accuracy -1 until a caller
         * sets them.
         */
        public Beacon(BluetoothDevice device, UUID uuid, int major, int minor) {
                super();
                this.accuracy = -1D;
                this.description = null;
                this.device = device;
                this.uuid = uuid;
                this.major = major;
                this.minor = minor;
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them; a change to one side must
         * be mirrored in the other, or every later field is misread.
         */
        public Beacon(Parcel parcel) {
                super();
                this.accuracy = -1D;
                this.description = null;
                this.device = (BluetoothDevice)parcel.readParcelable(ClassLoader.getSystemClassLoader());
                this.uuid = (UUID)parcel.readSerializable();
                this.major = parcel.readInt();
                this.minor = parcel.readInt();
                this.accuracy = parcel.readDouble();
                this.proximity = (Proximity)parcel.readValue(ClassLoader.getSystemClassLoader());
                this.rssi = parcel.readInt();
                this.timestamp = parcel.readLong();
                this.txPower = parcel.readInt();
        }

        /**
         * Builds a beacon with no device; equals then matches it only with other beacons whose
         * device is also null.
         */
        public Beacon(UUID uuid, int major, int minor, Proximity proximity) {
                super();
                this.accuracy = -1D;
                this.description = null;
                this.device = null;
                this.uuid = uuid;
                this.major = major;
                this.minor = minor;
                this.proximity = proximity;
        }

        @Override
        public final int describeContents() {
                return 0;
        }

        @Override
        public final boolean equals(Object obj) {
                if(this == obj) {
                        return true;
                }

                if(obj != null && obj instanceof Beacon) {
                        BluetoothDevice otherDevice = ((Beacon)obj).device;
                        BluetoothDevice ownDevice = this.device;
                        // Rejects the match when exactly one side has a device or when the two
                        // devices differ; two null devices pass on to the id check.
                        if(otherDevice == null && ownDevice != null || otherDevice != null && !otherDevice.equals(ownDevice)) {
                                return false;
                        }

                        if(((Beacon)obj).uuid.equals(this.uuid) && ((Beacon)obj).major == this.major && ((Beacon)obj).minor == this.minor) {
                                return true;
                        }
                }
                return false;
        }

        @Override
        public final int hashCode() {
                // Combines the same fields equals compares, with a null device counting as 0, so
                // equal beacons hash alike.
                return ((uuid.hashCode() * 31 + major) * 31 + minor) * 31 + (device != null ? device.hashCode() : 0);
        }

        @Override
        public final String toString() {
                if(description == null) {
                        // Pads major and minor to five digits, so major 42 prints as 00042; the
                        // device follows after the closing bracket.
                        description = String.format("Beacon[%s:%05d:%05d]%s", new Object[] { this.uuid, Integer.valueOf(this.major), Integer.valueOf(this.minor), this.device });
                }

                return description;
        }

        @Override
        public final void writeToParcel(Parcel parcel, int flags) {
                parcel.writeParcelable(this.device, 0);
                parcel.writeSerializable(this.uuid);
                parcel.writeInt(this.major);
                parcel.writeInt(this.minor);
                parcel.writeDouble(this.accuracy);
                parcel.writeValue(this.proximity);
                parcel.writeInt(this.rssi);
                parcel.writeLong(this.timestamp);
                parcel.writeInt(this.txPower);
        }

        /**
         * Parcelable needs this creator to rebuild single beacons and beacon arrays from a Parcel.
         */
        public static final Parcelable.Creator<Beacon> CREATOR = new Parcelable.Creator() {
                @Override
                public final Object createFromParcel(Parcel parcel) {
                        return new Beacon(parcel);
                }

                @Override
                public final Object[] newArray(int count) {
                        return new Beacon[count];
                }
        };
        public static final ProximityComparator PROXIMITY_ORDER = new ProximityComparator();

        // orders beacons by accuracy; a negative (unknown) accuracy sorts last
        public static final class ProximityComparator implements Comparator {
                @Override
                public final int compare(Object first, Object second) {
                        double firstAccuracy = ((Beacon) first).accuracy;
                        double firstDistance = firstAccuracy;
                        // Example: accuracies 2.5 and -1 become 2.5 and Double.MAX_VALUE, the
                        // difference is negative, and compare returns -1, so the known beacon
                        // sorts first; two unknown beacons compare as 0.
                        if(firstAccuracy < 0.0D) {
                                firstDistance = Double.MAX_VALUE;
                        }

                        double secondAccuracy = ((Beacon) second).accuracy;
                        double secondDistance = secondAccuracy;
                        if(secondAccuracy < 0.0D) {
                                secondDistance = Double.MAX_VALUE;
                        }

                        // Only the sign of the difference is returned, so a small gap such as 0.3
                        // is not lost to an int cast.
                        double difference = firstDistance - secondDistance;
                        if(difference < 0.0D) {
                                return -1;
                        }

                        if(difference != 0.0D) {
                                return 1;
                        }

                        return 0;
                }
        }
}
