/*
 * Client builder for the sign-in API. buildClient expects its options to be InternalSignInOptions
 * and reads SignInOptionsSource.FLAGS.
 */
package app.signin;

import android.content.Context;
import android.os.Looper;

import app.signinimpl.SignInOptionsSource;

import com.google.android.gms.common.api.Api;

public final class SignInClientBuilder
        extends Api.AbstractClientBuilder {
    @Override
    public final Api.Client buildClient(Context context, Looper looper,
            com.google.android.gms.common.internal.d clientSettings, Object options,
            com.google.android.gms.common.api.d.a_2 connectionCallbacks,
            com.google.android.gms.common.api.d.b_2 failureListener) {
        // The cast throws ClassCastException if other options are passed.
        InternalSignInOptions signInOptions = (InternalSignInOptions) options;
        int value = SignInOptionsSource.FLAGS;
        throw null;
    }
}
