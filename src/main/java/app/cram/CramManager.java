package app.cram;

import android.content.Context;

import app.ble.ContextCache;
import app.device.bm1.Bm1DeviceFactory;
import app.sdk.DeviceFactory;

/**
 * Challenge-response (CRAM) check of a JM1 device: the device factory of a Context connects the
 * device, runs the challenge handshake with the server and closes the connection again
 * (checkDevice returns 0 when the device answered genuinely).
 */
public final class CramManager {
    public static CramManager instance;

    public final ContextCache<DeviceFactory> provider = new ContextCache<DeviceFactory>(new ContextCache.Factory<DeviceFactory>() {
        @Override
        public DeviceFactory create(Context context) {
            return new Bm1DeviceFactory(context);
        }
    });
}
