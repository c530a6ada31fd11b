// Stand-in for com.google.android.gms.common.api.Api (Google Play services base): the token of an API that is added
// to a GoogleApiClient (here only LocationServices.API).
package com.google.android.gms.common.api;

public final class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }
}
