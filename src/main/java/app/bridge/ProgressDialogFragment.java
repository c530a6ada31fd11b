/*
 * Non-cancelable horizontal progress dialog whose message comes from the "message" argument and
 * defaults to empty. Its levels are fixed out of 100, with 30 for primary progress and 70 for
 * secondary, and nothing here changes them later.
 */
package app.bridge;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;

public final class ProgressDialogFragment extends DialogFragment {
    public ProgressDialogFragment() {
    }

    @Override
    public final Dialog onCreateDialog(Bundle bundle) {
        ProgressDialog dialog = new ProgressDialog(this.getActivity());
        // Callers must set arguments before showing the dialog, because they are read here without
        // a null check.
        Bundle arguments = this.getArguments();
        dialog.setMessage(arguments.getString("message", ""));
        dialog.setIndeterminate(false);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMax(100);
        dialog.incrementProgressBy(30);
        dialog.incrementSecondaryProgressBy(70);
        this.setCancelable(false);
        return dialog;
    }
}
