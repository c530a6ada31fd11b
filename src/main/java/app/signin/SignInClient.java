/*
 * Sign-in client: starts sign-in with a callback, connects and disconnects, and takes an account
 * accessor with a required flag.
 */
package app.signin;

import app.signinimpl.SignInCallback;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.internal.i_2;

public interface SignInClient
        extends Api.Client {
    public void signIn(SignInCallback callback);

    public void connect();

    public void disconnect();

    public void setAccountAndScopes(i_2 accountAccessor, boolean required);
}
