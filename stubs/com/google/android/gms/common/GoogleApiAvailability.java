// Stand-in for com.google.android.gms.common.GoogleApiAvailability (Google Play services base). The Play services app
// cannot run here, so this plain stand-in lets the app's code run: the availability check answers SUCCESS, and the
// error dialog is a plain alert naming the status code.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /** The stand-in host is always present and up to date. */
    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** A dialog telling the user that Google Play services needs attention (status code in the message). */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode,
            DialogInterface.OnCancelListener cancelListener) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services is not available (status " + errorCode + ").")
                .setPositiveButton(android.R.string.ok, null)
                .setOnCancelListener(cancelListener)
                .create();
    }
}
