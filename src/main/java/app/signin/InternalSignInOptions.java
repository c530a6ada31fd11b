/*
 * Options type passed to SignInClientBuilder, implementing Api.ApiOptions.
 */
package app.signin;

import com.google.android.gms.common.api.Api;

public final class InternalSignInOptions implements Api.ApiOptions {
    @Override
    public final boolean equals(Object object) {
        throw null;
    }

    @Override
    public final int hashCode() {
        throw null;
    }
}
