/*
 * Delivers one payload and its index to every tracker's receive method. All trackers get the same
 * array, so a change one tracker makes to it is seen by the others.
 */
package app.beacon4;

public final class RangingDispatchTask implements Runnable {
   public final BeaconScanner scanner;
   public final byte[] payload;
   public final int index;

   public RangingDispatchTask(BeaconScanner scanner, byte[] payload, int index) {
      this.scanner = scanner;
      this.payload = payload;
      this.index = index;
   }

   @Override
   public final void run() {
      for (RegionBeaconTracker tracker : scanner.getTrackers().values()) {
         byte[] payload = this.payload;
         tracker.receive(index, payload);
      }
   }
}
