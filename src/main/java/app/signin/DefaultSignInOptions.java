/*
 * Sign-in options with no settings. equals treats any two instances as equal, since every compared
 * pair is null. hashCode hashes a fixed nine-value array, so every instance gives the same hash.
 * DEFAULT is a shared instance.
 */
package app.signin;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.internal.Objects;

import java.util.Arrays;

public final class DefaultSignInOptions implements Api.ApiOptions {
    public static final DefaultSignInOptions DEFAULT = new DefaultSignInOptions();

    public final boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (other instanceof DefaultSignInOptions) {
            DefaultSignInOptions defaultSignInOptions = (DefaultSignInOptions) other;
            defaultSignInOptions.getClass();
            // Every pair is null and null, so this branch is taken for any DefaultSignInOptions.
            if (Objects.equal(null, null) && Objects.equal(null, null) && Objects.equal(null, null)
                    && Objects.equal(null, null) && Objects.equal(null, null)) {
                return true;
            }
        }
        return false;
    }

    public final int hashCode() {
        Object[] values = new Object[9];
        values[0] = false;
        values[1] = false;
        values[2] = null;
        values[3] = false;
        values[4] = false;
        values[5] = null;
        values[6] = null;
        values[7] = null;
        values[8] = null;
        // Hashes false, false, null, false, false and four nulls, giving one value for every
        // instance.
        return Arrays.hashCode(values);
    }
}
