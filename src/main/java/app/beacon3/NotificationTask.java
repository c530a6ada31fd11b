/*
 * Handles a region state report on the region's handler: for any region type except 4, Inside
 * starts monitoring if it is not running, Outside stops it if it is running, and Unknown changes
 * nothing.
 */
package app.beacon3;

import app.beacon2.Region;

public final class NotificationTask implements Runnable {
    public final BeaconScanner scanner;
    public final BeaconRegion device;
    public final Region.RegionState state;

    public NotificationTask(BeaconScanner scanner, BeaconRegion device, Region.RegionState state) {
        super();
        this.scanner = scanner;
        this.device = device;
        this.state = state;
    }

    @Override  // java.lang.Runnable
    public final void run() {
        BeaconRegion device = this.device;
        int type = BeaconRegion.typeFromString(device.identity.identifier);
        // This condition holds for every type except 4.
        if(type == 3 || type != 4) {
            if(this.state != Region.RegionState.Unknown) {
                if(this.state == Region.RegionState.Inside) {
                    if(!device.running) {
                        device.startMonitoring();
                    }
                }
                else if(this.state == Region.RegionState.Outside && device.running) {
                    device.stopMonitoring();
                }
            }
        }
    }
}
