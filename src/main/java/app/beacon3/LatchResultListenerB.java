/*
 * Passes a single scan-data result and its code back to a waiting thread, through shared arrays
 * and a latch.
 */
package app.beacon3;

import app.beacon.ScanService;

import java.util.concurrent.CountDownLatch;

public final class LatchResultListenerB implements ScanService.ScanDataListener {

	public final int[] resultCode;
	public final byte[][] resultData;
	public final CountDownLatch doneLatch;
	
	public LatchResultListenerB(int[] resultCode, byte[][] resultData, CountDownLatch doneLatch) {
		this.resultCode = resultCode;
		this.resultData = resultData;
		this.doneLatch = doneLatch;
	}
	
	@Override
	public final void onData(int resultCode, byte[] data) {
		this.resultCode[0] = resultCode;
		// A non-zero code leaves the caller's data slot untouched.
		if (resultCode == 0) {
			resultData[0] = data;
		}
		// Released last, so the waiter that returns from await observes both stored values.
		doneLatch.countDown();
	}
}
