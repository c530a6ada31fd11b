// Stand-in for com.google.android.gms.common.internal.Preconditions (Google Play services basement): argument checks
// used by the Play services pieces kept in the app (app.parcel.ErrorDialogFragment).
package com.google.android.gms.common.internal;

public final class Preconditions {
    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException("null reference");
        }
        return reference;
    }

    private Preconditions() {
    }
}
