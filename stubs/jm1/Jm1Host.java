/*
 * Start helper for the JM1 stand-ins (the JM1 hardware and its validation service): starts the
 * replacement validation service once (per Robolectric sandbox), points the app at it through the system
 * properties app.ble.ValidationHttp and app.device.bm1.WebApi read (jm1.validation.url.<index>,
 * jm1.bm1.url.<index>), turns on the Bluetooth adapter shadow and makes stand-in devices whose
 * factory keys the service knows.
 */
package jm1;

import android.bluetooth.BluetoothAdapter;

import java.io.IOException;
import java.util.Locale;

public final class Jm1Host {
    static ValidationService service;

    private Jm1Host() {
    }

    /** Starts the validation service (once) and sets the endpoint properties; returns it. */
    public static synchronized ValidationService start() {
        if (service == null) {
            try {
                service = new ValidationService();
            } catch (IOException e) {
                throw new IllegalStateException("cannot open the JM1 validation service", e);
            }
            String base = service.baseUrl();
            for (int i = 0; i < 4; i++) System.setProperty("jm1.validation.url." + i, base + "/validation/" + i);
            for (int i = 0; i < 2; i++) System.setProperty("jm1.bm1.url." + i, base + "/bm1/" + i);
            // Tables filled before the properties were set (something in this run loaded them first) would still hold
            // the defaults: point them here as well, so no run reaches the real service.
            String[] table = app.ble.ValidationHttp.configValues;
            for (int i = 0; i < table.length; i++) table[i] = System.getProperty("jm1.validation.url." + i);
            String[] bm1 = app.device.bm1.WebApi.ENDPOINTS;
            for (int i = 0; i < bm1.length; i++) bm1[i] = System.getProperty("jm1.bm1.url." + i);
        }
        return service;
    }

    /** Turns the (shadow) Bluetooth adapter on, as the user would, on a phone that has Bluetooth LE. */
    public static void enableBluetooth() {
        ShadowAccess.onShadow(BluetoothAdapter.getDefaultAdapter(), "setEnabled", true);
        // Robolectric's package manager lacks the feature: the app would take Bluetooth for off and pause its scans
        Object app = ShadowAccess.call(ShadowAccess.type("org.robolectric.RuntimeEnvironment"), null, "getApplication");
        ShadowAccess.onShadow(((android.content.Context) app).getPackageManager(), "setSystemFeature",
                android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    /**
     * A powered-on stand-in device with a fresh id and factory key, registered with the service;
     * types are the catalogue types the service reports for it.
     */
    public static Jm1Device device(String name, Integer... types) {
        byte[] id = Jm1Crypto.random(16);
        // ids with bit 2 of byte 6 set are not JM1 devices to the scanner
        id[6] &= ~0x04;
        return device(id, null, name, types);
    }

    /**
     * The same with a given 16-byte id and, unless null, protocol number (the run's "jm1 <id hex> ..." line).
     */
    public static Jm1Device device(byte[] id, Integer protocolNumber, String name, Integer... types) {
        ValidationService s = start();
        byte[] mac = Jm1Crypto.random(6);
        String address = String.format(Locale.ROOT, "C0:%02X:%02X:%02X:%02X:%02X", mac[1], mac[2], mac[3], mac[4], mac[5]);
        Jm1Device d = new Jm1Device(id, address, Jm1Crypto.random(16));
        d.name = name;
        if (protocolNumber != null) d.protocolNumber = protocolNumber;
        for (Integer t : types) d.types.add(t);
        s.register(d);
        d.powerOn();
        return d;
    }
}
