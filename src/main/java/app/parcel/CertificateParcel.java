/*
 * Carries a package name, an optional certificate object and two flags across a Parcel in
 * SafeParcelable form. writeToParcel stores them as fields 1 to 4 inside an object header.
 * CertificateParcelCreator reads the same ids back and calls the IBinder constructor, which
 * rebuilds the certificate from byte data fetched through the binder. A missing field keeps its
 * default, null or false, so a parcel without field 2 yields a null certificate.
 */
package app.parcel;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.google.android.gms.common.internal.i1_2;
import com.google.android.gms.common.internal.j1_2;
import com.google.android.gms.common.internal.k1_2;

import safeparcel.SafeParcelable;

import dynamic.IObjectWrapper;
import dynamic.ObjectWrapperUtil;

import util.BuildConfig;

// ======================================================================================================================================
/**
 * CertificateParcel.java
 */
public final class CertificateParcel extends SafeParcelable {
    // //////////////////////////////////////////////////////////////////////////////////////////////
    // fields
    // //////////////////////////////////////////////////////////////////////////////////////////////
    //1
    public final String packageName;
    //2
    public final CertificateInterface certificate;
    //3
    public final boolean allowed;
    //4
    public final boolean trusted;

    public static final Parcelable.Creator<CertificateParcel> CREATOR = new CertificateParcelCreator();

    public CertificateParcel(String packageName, CertificateInterface certificate, boolean allowed, boolean trusted) {
        this.packageName = packageName;
        this.certificate = certificate;
        this.allowed = allowed;
        this.trusted = trusted;
    }

    /**
     * Builds the certificate from a binder. A RemoteException while fetching the bytes is
     * swallowed and leaves certificate null, as do a null binder, a null wrapper or null bytes.
     */
    public CertificateParcel(String packageName, IBinder binder, boolean allowed, boolean trusted) {
        this.packageName = packageName;
        CertificateInterface cert = null;
        if(binder != null) {
            try {
                int stubField = j1_2.b;
                int i = 1;
                k1_2 ver = null;
                // A same-process binder returns its own k1_2 implementation, which is used
                // directly. Otherwise i stays 1 and the binder is wrapped in an i1_2 proxy, so the
                // call goes over IPC.
                IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.common.internal.ICertData");
                if(localInterface instanceof k1_2) {
                    ver = (k1_2) localInterface;
                    i = 0;
                }
                if(i != 0) {
                    ver = new i1_2(binder);
                }
                IObjectWrapper objectWrapper = ver.zzd();
                byte[] data;
                if(objectWrapper != null) {
                    // The wrapped object is cast to byte[]. Any other type throws
                    // ClassCastException, which the RemoteException catch does not cover.
                    data = (byte[]) ObjectWrapperUtil.unwrap(objectWrapper);
                } else {
                    data = null;
                }
                if(data != null) {
                    cert = new CertificateImpl(data);
                }
            } catch (RemoteException e) {}
        }
        this.certificate = cert;
        this.allowed = allowed;
        this.trusted = trusted;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // The position returned here is handed to finishObjectHeader once all fields are written.
        // Field ids 1 to 4 must stay in step with the ids CertificateParcelCreator dispatches on.
        int u = BuildConfig.beginObjectHeader(dest, 20293);
        BuildConfig.writeString(dest, 1, this.packageName);
        BuildConfig.writeBinder(dest, 2, this.certificate == null ? null : this.certificate);
        BuildConfig.writeBoolean(dest, 3, this.allowed);
        BuildConfig.writeBoolean(dest, 4, this.trusted);
        BuildConfig.finishObjectHeader(dest, u);
    }
}
