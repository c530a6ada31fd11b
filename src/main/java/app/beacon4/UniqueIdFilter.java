/*
 * Wraps a raw list of unique ids as a Parcelable. Its only constructor reads a Parcel, so
 * instances come only from unparceling. writeToParcel uses writeList and the constructor uses
 * readArrayList with a null class loader, so the list round-trips only with element types the
 * Parcel can restore without one. Equality, hashing and description all use the list alone.
 */
package app.beacon4;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;

import text.Describer;

import static util.Equality.equal;

public final class UniqueIdFilter implements Parcelable {
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(uniqueIds);
    }

    public static final Creator<UniqueIdFilter> CREATOR = new Creator<UniqueIdFilter>() {
        public UniqueIdFilter createFromParcel(Parcel source) {
            return new UniqueIdFilter(source);
        }

        public UniqueIdFilter[] newArray(int size) {
            return new UniqueIdFilter[size];
        }
    };

    @SuppressWarnings("unchecked")
    public UniqueIdFilter(Parcel source) {
        uniqueIds = source.readArrayList(null);
    }

    public final ArrayList uniqueIds;

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof UniqueIdFilter)) {
            return false;
        }
        UniqueIdFilter otherSession = (UniqueIdFilter) other;
        return equal(this.uniqueIds, otherSession.uniqueIds);
    }

    @Override
    public int hashCode() {
        // Hashes the list object itself, matching equals on the same single field.
        return Arrays.hashCode(new Object[]{uniqueIds});
    }

    @Override
    public String toString() {
        Describer.DescriptionBuilder builder = Describer.describe(this);
        builder.append(uniqueIds, "uniqueIdsToFilter");
        return builder.toString();
    }
}
