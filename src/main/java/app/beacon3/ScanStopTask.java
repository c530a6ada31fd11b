/*
 * Tears down a region's scanning: it clears the region's settings and rules. Outside cloud mode,
 * it hands any pending dispatcher message for the region to the dispatcher's handler and marks
 * measuring off. For a native app number it also stops native ranging and drops pending entries.
 * The whole run holds the region's lock, as the start task's does, so start and stop do not
 * interleave.
 */
package app.beacon3;

import android.os.Handler;

import java.util.AbstractMap;

import app.bridge.AppConfig;
import app.beacon2.BeaconDispatcher;
import app.beacon2.Region;
import app.beacon4.BeaconServiceProvider;

/**
 * Task to stop the scan internals
 */
public final class ScanStopTask implements Runnable {

    public final BeaconRegion owner;

    public ScanStopTask(BeaconRegion regionHandler) {
        this.owner = regionHandler;
    }

    @Override
    public void run() {
        synchronized (this.owner) {
            final BeaconRegion My = this.owner;
            // remove rules & entries
            My.settings = null;
            My.rules = new BeaconAction[0];
            if (!My.cloudMode) {
                // we have to inform dispatcher about our dispose request
                // to let it flush pending messages
                BeaconDispatcher dispatcher = BeaconScanner.getInstance().scanner;
                Region region = My.identity;
                BeaconDispatcher.BeaconOwner queue = dispatcher.owner;
                synchronized (queue) {
                    AbstractMap pending = queue.pendingMessages;
                    BeaconDispatcher.BeaconOwner.PendingMessage entry;
                    synchronized (pending) {
                        // The entry is taken out of the map before it is sent, so a later lookup
                        // by the same identifier finds nothing; locks are taken in the order
                        // region, queue, then map.
                        entry = (BeaconDispatcher.BeaconOwner.PendingMessage) pending.remove(region.identifier);
                    }
                    if (entry != null) {
                        Handler handler = queue.handler;
                        handler.sendMessage(handler.obtainMessage(3, entry));
                    }
                }
                My.measuring = false;
                // apply native dispose settings in case of need
                if (My.appNumber >= 0) {
                    BeaconServiceProvider.getInstance().getService(AppConfig.context).stopRanging(My.identity.uuid);
                    synchronized (My.pendingEntries) {
                        My.pendingEntries.clear();
                    }
                }
            }
        }
    }
}
