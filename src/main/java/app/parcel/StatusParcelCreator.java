package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import safeparcel.SafeParcelReader;

public final class StatusParcelCreator implements Parcelable.Creator {
    @Override
    public final Object[] newArray(int size) {
        return new StatusParcel[size];
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int s = SafeParcelReader.validateObjectHeader(parcel);
        int type = 0;
        String name = null;
        boolean enabled = false;

        while (parcel.dataPosition() < s) {
            final int i = parcel.readInt();
            char c = (char) i;
            if(c == 1) {
                enabled = SafeParcelReader.readBoolean(parcel, i);
            } else if(c == '\u0002') {
                name = SafeParcelReader.createString(parcel, i);
            } else if(c != '\u0003') {
                SafeParcelReader.skipUnknownField(parcel, i);
            } else {
                type = SafeParcelReader.readInt(parcel, i);
            }
        }

        SafeParcelReader.ensureAtEnd(parcel, s);

        return new StatusParcel(type, name, enabled);
    }
}
