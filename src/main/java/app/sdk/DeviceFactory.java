package app.sdk;

import app.beacon.ScanService;

/**
 * Plug-in for one kind of device: gives the device-specific part of a session and checks that a session is one.
 */
public interface DeviceFactory {
    Object getDevice(ScanService scanService);

    int checkDevice(ScanService scanService);
}
