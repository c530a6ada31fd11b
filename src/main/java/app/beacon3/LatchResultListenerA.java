/*
 * Hands one scan-data result to a thread waiting on the latch, through one-element arrays owned by
 * the caller.
 */
package app.beacon3;

import app.beacon.ScanService;

import java.util.concurrent.CountDownLatch;

public final class LatchResultListenerA implements ScanService.ScanDataListener {

	public final int[] onResult;
	public final byte[][] resultData;
	public final CountDownLatch doneLatch;
	
	public LatchResultListenerA(int[] onResult, byte[][] resultData, CountDownLatch doneLatch) {
		this.onResult = onResult;
		this.resultData = resultData;
		this.doneLatch = doneLatch;
	}
	
	@Override
	public final void onData(int resultcode, byte[] data) {
		onResult[0] = resultcode;
		// Data is stored only for result code 0, so after a failure slot 0 keeps whatever the
		// caller put there.
		if (resultcode == 0) {
			resultData[0] = data;
		}
		// Counted down after the writes, so a thread returning from await sees them.
		doneLatch.countDown();
	}
}
