package app.ads;

import android.content.Context;

import java.io.IOException;

/**
 * Stand-in for the advertising id client of Google Play services, whose host (the Play services
 * app) cannot run here. fetch always throws, so BeaconWebApi.getAdvertisingId takes its own
 * fallback, a name-based random UUID.
 */
public final class AdvertisingInfo {
    public final String id;

    private AdvertisingInfo(String id) {
        this.id = id;
    }

    public static AdvertisingInfo fetch(Context context) throws IOException {
        throw new IOException("no advertising id service on this device");
    }
}
