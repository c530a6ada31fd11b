/*
 * A tracker variant that turns raw advertisement frames into cache updates for a BeaconRegion. A
 * frame is matched to a ranged beacon by the id in bytes 11 to 14. Unmatched frames go to
 * cacheFrame, while matched ones have their body sliced out and posted as a CacheUpdateTask on the
 * region's handler. The eventHandler must be a BeaconRegion, because processFrame casts it.
 */
package app.beacon4;

import android.os.Looper;

import app.beacon2.Region;
import app.beacon3.BeaconRegion;
import app.beacon3.CacheUpdateTask;
import util.ByteArrays;
import app.runtime.BeaconRuntime;
import app.runtime.FrameListener;
import util.Equality;

public final class EddystoneTracker extends RegionBeaconTracker {
    public final FrameListener eventHandler;

    static {
        BeaconRuntime runtime = BeaconServiceProvider.sharedBeaconManager;
    }

    public EddystoneTracker(Region region, int index, UniqueIdFilter options, RegionCallback handler, FrameListener eventHandler) {
        super(region, index, options, handler);
        this.eventHandler = eventHandler;
    }

    @Override
    public final void receive(int index, byte[] payload) {
        byte[] frame = RegionBeaconTracker.buildFrame(index, payload);
        // Calls the base class's processFrame, not the override below.
        super.processFrame(frame);
    }

    @Override
    public final void processFrame(byte[] frame) {
        int traceId = ScanConstants.TRACE_ID;

        if (frame == null || frame.length < 15) {
            return;
        }

        // Bytes 11..14 hold the beacon's unique id.
        long uniqueId = frame[11] << 24 & -16777216 | frame[12] << 16 & 16711680 | frame[13] << 8 & 0xff00 | frame[14] & 255;
        Beacon beacon;
        synchronized (this.beacons) {
            beacon = this.beacons.get(uniqueId);
        }

        if (beacon == null) {
            this.cacheFrame(frame, uniqueId);
            return;
        }

        // frame[7] minus 7 is the body length after offset 15. For example, frame[7] = 20 gives
        // bodyEnd 28, so the body runs from index 15 to 28. A value under 7, or a negative byte,
        // puts bodyEnd below 15, and the frame is dropped; so is a bodyEnd past the array's end.
        int bodyEnd = frame[7] - 7 + 15;
        if (bodyEnd < 15 || bodyEnd > frame.length) {
            return;
        }

        byte[] body = ByteArrays.copyRange(15, frame, bodyEnd);
        if (System.getProperty("java.runtime.name").indexOf("Android") >= 0) {
            Looper mainLooper = Looper.getMainLooper();
            if (mainLooper != null) {
                Equality.areEqual(Thread.currentThread(), mainLooper.getThread());
            }
        }

        FrameListener listener = this.eventHandler;
        String uniqueIdHex = beacon.uniqueIdHex;
        BeaconRegion region = (BeaconRegion) listener;
        if (uniqueIdHex != null) {
            if (uniqueIdHex.equals("00000000")) {
                return;
            }
        }

        // The update runs on the region's handler thread, not on the scanning thread.
        region.handler.post(new CacheUpdateTask(uniqueIdHex, region, body));
    }
}
