/*
 * At class load, walks the model codes from EventTypeMapper.values(4) until e_2.b of one equals
 * Build.MODEL. It then walks the vendor codes from values(2) until vendorNameFor equals the
 * lowercased Build.MANUFACTURER. vendorNameFor throws for any code other than 1 or 2, and that
 * would fail class initialization.
 */
package app.ble;

import android.os.Build;

import app.util.EventTypeMapper;

public final class DeviceCompat {
    public static final int matchedIndex;

    static {
        matchedIndex = 0;
        int[] models = EventTypeMapper.values(4);
        int length = models.length;
        int modelIndex = 0;
        while (true) {
            if (modelIndex >= length) {
                break;
            } else if (com.google.android.gms.internal.ads.e_2.b(models[modelIndex]).equals(Build.MODEL)) {
                break;
            } else {
                modelIndex++;
            }
        }
        int[] devices = EventTypeMapper.values(2);
        int length2 = devices.length;
        int vendorIndex = 0;
        while (true) {
            if (vendorIndex >= length2) {
                break;
            } else if (InstallationsFactory.vendorNameFor(devices[vendorIndex]).equals(Build.MANUFACTURER.toLowerCase())) {
                break;
            } else {
                vendorIndex++;
            }
        }
    }
}
