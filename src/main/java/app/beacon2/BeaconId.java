/*
 * Identifies a beacon by UUID plus a 64-bit key that packs major into the high 32 bits and minor
 * into the low 32 bits; equality and hashing use only uuid and key.
 */
package app.beacon2;

import java.util.UUID;

public class BeaconId {
    public final int major;
    public final int minor;
    public final long key;
    public final UUID uuid;

    public BeaconId(UUID uuid, int major, int minor) {
        super();
        this.uuid = uuid;
        // Masking minor stops sign extension: major 1 and minor 2 give 0x0000000100000002, and
        // minor -1 fills the low half with ones.
        this.key = (minor & 0xffffffffL) | (((long)major) << 0x20);
        this.major = major;
        this.minor = minor;
    }

    // matches the exact id, any minor of the same major, or any id when this key is a wildcard
    public final boolean matches(BeaconId beaconId) {
        // Example: id (u, 5, -1) has key 0x00000005FFFFFFFF, which equals the key of (u, 5, 7)
        // ORed with 0xFFFFFFFF, so it matches; the UUIDs must be equal in every case.
        return beaconId != null && (uuid.equals(beaconId.uuid) && (key == beaconId.key || key == (0xffffffffL | beaconId.key) || key == 0xffffffffffffffffL));
    }

    public boolean equals(Object obj) {
        if(obj != this && (obj == null || !(obj instanceof BeaconId)))
            return false;

        if(!uuid.equals(((BeaconId) obj).uuid) || key != ((BeaconId) obj).key)
            return false;
        else
            return true;
    }

    public int hashCode() {
        return 31 * uuid.hashCode() + Long.hashCode(key);
    }
}
