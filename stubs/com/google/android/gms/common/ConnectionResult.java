// Stand-in for com.google.android.gms.common.ConnectionResult (Google Play services base): the outcome of an
// availability check or of a GoogleApiClient connection. Only the members the app calls.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
