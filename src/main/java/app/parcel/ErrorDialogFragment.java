/*
 * A DialogFragment that shows a caller-supplied Dialog, falls back to an empty AlertDialog, and
 * forwards cancel events to an optional listener. The public dialog and cancelListener fields only
 * take effect if they are set before onCreateDialog and onCancel read them.
 */
package app.parcel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;

import com.google.android.gms.common.internal.Preconditions;

public final class ErrorDialogFragment extends DialogFragment {
    public Dialog dialog;
    public DialogInterface.OnCancelListener cancelListener;
    public AlertDialog alertDialog;
    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        // With no supplied dialog, setShowsDialog(false) keeps the fragment from showing the
        // fallback as a dialog. The fallback AlertDialog is created once and returned again on
        // later calls.
        Dialog dialog = this.dialog;
        if(dialog == null) {
            setShowsDialog(false);
            if(this.alertDialog == null) {
                Activity activity = getActivity();
                // Throws when the fragment has no activity, before any builder is made.
                Preconditions.checkNotNull(activity);
                this.alertDialog = new AlertDialog.Builder(activity).create();
            }
            return this.alertDialog;
        }
        return dialog;
    }
    @Override
    public final void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        DialogInterface.OnCancelListener onCancelListener = cancelListener;
        if(onCancelListener != null) {
            onCancelListener.onCancel(dialogInterface);
        }
    }
}
