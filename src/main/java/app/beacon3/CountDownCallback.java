/*
 * Hands an asynchronous int status to a waiting thread through result[0] and a CountDownLatch.
 */
package app.beacon3;

import java.util.concurrent.CountDownLatch;

import app.beacon.ScanService;

public final class CountDownCallback implements BeaconManager.IntCallback {
    public final int[] result;
    public final CountDownLatch latch;

    public CountDownCallback(final int[] result, final CountDownLatch latch) {
        this.result = result;
        this.latch = latch;
    }

    @Override
    public final void onState(final int st) {
        // The status is stored before countDown, so a thread returning from await reads the new
        // value.
        this.result[0] = st;
        this.latch.countDown();
    }
}
