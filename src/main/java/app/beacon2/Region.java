/*
 * Describes a beacon region: a UUID with optional major and minor, where -1 means any value, plus
 * a caller-chosen identifier and three enabled flags. The public constructor enforces the value
 * ranges. Parcel round-tripping depends on writeToParcel and the Parcel constructor keeping the
 * same field order. equals and hashCode compare only uuid, major, minor and identifier.
 */
package app.beacon2;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.UUID;

public final class Region implements Cloneable, Parcelable {
    /**
     * Both constructors default these flags to entry and exit on and determine off.
     */
    public boolean determineEnabled;
    public boolean entryEnabled;
    public boolean exitEnabled;
    public final String identifier;
    public final int major;
    public final int minor;
    public final UUID uuid;

    public static enum RegionState {
         Unknown,
         Inside,
         Outside;
    }

    public Region() {
        throw null;
    }

    /**
     * Reads fields in writeToParcel's order; the flags arrive as bytes, any nonzero byte means
     * true, and they overwrite the defaults set first.
     */
    public Region(Parcel parcel) {
        this.entryEnabled = true;
        this.exitEnabled = true;
        this.determineEnabled = false;
        this.uuid = (UUID)parcel.readSerializable();
        this.major = parcel.readInt();
        this.minor = parcel.readInt();
        this.identifier = parcel.readString();
        this.entryEnabled = parcel.readByte() != 0;
        this.exitEnabled = parcel.readByte() != 0;
        this.determineEnabled = parcel.readByte() != 0;
    }

    public Region(UUID uuid, int major, int minor, String identifier) {
        super();
        this.entryEnabled = true;
        this.exitEnabled = true;
        this.determineEnabled = false;

        // uuid and identifier are both required; a null in either throws NullPointerException
        // before any field is set.
        if(uuid != null && identifier != null) {
            if(major != -1) {
                // Major and minor must lie in 0..65535 or be -1. For example, (u, 5, 70000, id)
                // fails with invalid minor value, and (u, -1, 3, id) fails because a specific
                // minor needs a specific major.
                if(major < 0 || 65535 < major) {
                    throw new IllegalArgumentException("invalid major value");
                }

                if(minor != -1 && (minor < 0 || 65535 < minor)) {
                    throw new IllegalArgumentException("invalid minor value");
                }
            }
            else if(minor != -1) {
                throw new IllegalArgumentException("invalid minor for implicit major");
            }

            this.uuid = uuid;
            this.major = major;
            this.minor = minor;
            this.identifier = identifier;
            return;

        }

        throw new NullPointerException();
    }

    /**
     * Shallow copy that shares the UUID and identifier objects; since the class implements
     * Cloneable, the catch does not fire.
     */
    public final Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public final int describeContents() {
        return 0;
    }

    public final boolean equals(Object obj) {
        if(obj == null) {
            return false;
        }

        if(this == obj) {
            return true;
        }

        if(!(obj instanceof Region)) {
            return false;
        }
        else if(this.major != ((Region)obj).major || this.minor != ((Region)obj).minor) {
            return false;
        }

        // Compares identifier and then uuid with null awareness: two nulls count as equal.
        if(this.identifier != null) {
           if(!this.identifier.equals(((Region)obj).identifier)) {
               return false;
           }
        }
        else if(((Region)obj).identifier != null) {
            return false;
        }

        if(this.uuid != null) {
            if(!this.uuid.equals(((Region)obj).uuid)) {
                return false;
            }
        }
        else if(((Region)obj).uuid != null) {
            return false;
        }

        return true;
    }

    /**
     * Uses the same fields as equals, so the enabled flags take no part.
     */
    public final int hashCode() {
        int result = this.uuid != null ? this.uuid.hashCode() : 0;
        result = 31 * result + this.major;
        result = 31 * result + this.minor;
        result = 31 * result + (this.identifier != null ? this.identifier.hashCode() : 0);
        return result;
    }

    public final String toString() {
        // Flags print as 1 or 0 in entry, exit, determine order; major 5 and minor -1 print as
        // 00005:-0001.
        return String.format("Region[%s:%05d:%05d]%d,%d,%d:%s", uuid, this.major, this.minor, this.entryEnabled ? 1 : 0, this.exitEnabled ? 1 : 0, this.determineEnabled ? 1 : 0, this.identifier);
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        parcel.writeSerializable(this.uuid);
        parcel.writeInt(this.major);
        parcel.writeInt(this.minor);
        parcel.writeString(this.identifier);
        parcel.writeByte((byte) (this.entryEnabled ? 1 : 0));
        parcel.writeByte((byte) (this.exitEnabled ? 1 : 0));
        parcel.writeByte((byte) (this.determineEnabled ? 1 : 0));
    }

    /**
     * Parcelable needs this creator to rebuild regions and region arrays from a Parcel.
     */
    public static final Parcelable.Creator<Region> CREATOR = new Parcelable.Creator() {

            @Override
            public final Object createFromParcel(Parcel parcel) {
                return new Region(parcel);
            }

            @Override
            public final Object[] newArray(int count) {
                return new Region[count];
            }
        };
}
