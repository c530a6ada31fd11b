/*
 * Callback that receives an AuthSigner error when a consent form fails to load.
 */
package app.consent;

import androidx.annotation.RecentlyNonNull;

public interface ConsentFormLoadFailureListener {
    public void onConsentFormLoadFailure(@RecentlyNonNull AuthSigner adError);
}
