/*
 * Builds the SignIn.API descriptor once at class load. It pairs a DefaultClientBuilder, also
 * exposed as CLIENT_BUILDER, with a new client key.
 */
package app.signin;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

public final class SignIn {
    public static final DefaultClientBuilder CLIENT_BUILDER;
    public static final Api<DefaultSignInOptions> API;

    static {
        Api.ClientKey clientKey = new Api.ClientKey<>();
        new Api.ClientKey<>();
        CLIENT_BUILDER = new DefaultClientBuilder();
        new SignInClientBuilder();
        new Scope(1, "profile");
        new Scope(1, "email");
        API = new Api<>("SignIn.API", CLIENT_BUILDER, clientKey);
    }
}
