/*
 * Carries an enabled flag, a name and an integer type as SafeParcelable fields 1 to 3.
 * StatusParcelCreator reads them back, using false, null and 0 for missing fields. The constructor
 * does not keep the type it receives: it stores BuildConfig.typeIndex(type) minus one, and
 * writeToParcel writes that stored value.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import safeparcel.SafeParcelable;

import util.BuildConfig;

// ======================================================================================================================================
/**
 * StatusParcel.java
 */
public final class StatusParcel extends SafeParcelable {
    // //////////////////////////////////////////////////////////////////////////////////////////////
    // fields
    // //////////////////////////////////////////////////////////////////////////////////////////////
    //1
    public final boolean enabled;
    //2
    public final String name;
    //3
    public final int type;

    public static final Parcelable.Creator<StatusParcel> CREATOR = new StatusParcelCreator();

    public StatusParcel(int type, String name, boolean enabled) {
        this.enabled = enabled;
        this.name = name;
        this.type = BuildConfig.typeIndex(type) - 1;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // Field ids 1 to 3 must match the cases in StatusParcelCreator; a reader skips any id it
        // does not handle.
        int u = BuildConfig.beginObjectHeader(dest, 20293);
        boolean enabled = this.enabled;
        BuildConfig.writeBoolean(dest, 1, enabled);
        String name = this.name;
        BuildConfig.writeString(dest, 2, name);
        int type = this.type;
        BuildConfig.writeInt(dest, 3, type);
        BuildConfig.finishObjectHeader(dest, u);
    }
}
