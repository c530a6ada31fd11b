/*
 * Shows a yes/no dialog naming a device and reports the user's choice once to a Parcelable
 * callback taken from the launching intent, then closes the activity.
 */
package pairing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;

/**
 * Asks the user to confirm pairing with the device named by the "devicename" extra, and gives the answer to the
 * "callback" extra (PairingSession.pair waits for it).
 */
public final class PairingActivity extends Activity {
    public PairingCallback callback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before the dialog is built; a missing extra leaves the field null, and answer then
        // only finishes.
        this.callback = getIntent().getParcelableExtra("callback");
        String name = getIntent().getStringExtra("devicename");
        new AlertDialog.Builder(this)
                .setMessage("Pair with " + (name != null ? name : "this device") + "?")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        answer(true);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        answer(false);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Dismissing with back or a touch outside counts as a refusal, just like
                        // the cancel button.
                        answer(false);
                    }
                })
                .show();
    }

    public final void answer(boolean confirmed) {
        // The field is cleared before the call, so a second answer on the same activity finds null
        // and only finishes; each callback hears at most one result.
        PairingCallback current = this.callback;
        this.callback = null;
        if (current != null) {
            current.onResult(confirmed);
        }
        // Finishes whether or not a callback was present.
        finish();
    }

    /**
     * Told whether the user confirmed pairing.
     */
    public interface PairingCallback extends Parcelable {
        void onResult(boolean confirmed);
    }
}
