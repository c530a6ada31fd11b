package app.parcel;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import safeparcel.SafeParcelReader;

public final class CertificateParcelCreator implements Parcelable.Creator {
    @Override
    public final Object[] newArray(int size) {
        return new CertificateParcel[size];
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int startPosition = SafeParcelReader.validateObjectHeader(parcel);
        String packageName = null;
        IBinder binder = null;
        boolean booleanExtra = false, booleanExtra2 = false;

        while (parcel.dataPosition() < startPosition) {
            int fieldHeader = parcel.readInt();
            char paramType = (char) fieldHeader;

            if(paramType != '\u0001') {
                if(paramType != '\u0002') {
                    if(paramType == 3) {
                        booleanExtra = SafeParcelReader.readBoolean(parcel, fieldHeader);
                        continue;
                    }else if(paramType != '\u0004') {
                        SafeParcelReader.skipUnknownField(parcel, fieldHeader);
                        continue;
                    }
                    booleanExtra2 = SafeParcelReader.readBoolean(parcel, fieldHeader);
                    continue;
                }
                binder = SafeParcelReader.readBinder(parcel, fieldHeader);
                continue;
            }
            packageName = SafeParcelReader.createString(parcel, fieldHeader);
            continue;
        }
        SafeParcelReader.ensureAtEnd(parcel, startPosition);

        return new CertificateParcel(packageName, binder, booleanExtra, booleanExtra2);
    }
}
