/*
 * Keeps one beacon's identity, device and latest reading, plus a 64-slot history of RSSI readings
 * from which it derives a smoothed mean, a proximity class and a distance. The constructor buffers
 * a nonzero first RSSI and marks the sample dirty. RssiHistory.update runs under the history's
 * lock, consumes the new readings, recomputes meanRssi, proximity and distance, and clears dirty.
 */
package app.beacon2;

import android.bluetooth.BluetoothDevice;

import app.proximity.ProximityEstimator;

import java.util.UUID;

public final class BeaconSample extends BeaconId {
    public static final int DEFAULT_VALUE;
    public double distance;
    public final BluetoothDevice device;
    /**
     * True when readings have been buffered that update has not yet folded into the derived
     * fields.
     */
    public boolean dirty;
    public String description;
    public Beacon.Proximity proximity;
    public boolean ready;
    public int rssi;
    public final RssiHistory rssiHistory;
    public long timestamp;
    public int txPower;
    public int meanRssi;

    // ring buffer of the last 64 RSSI readings
    public final class RssiHistory {
        /**
         * Total readings ever buffered; slots are indexed by count & 63, so count keeps growing
         * past 64 while the oldest slots are overwritten.
         */
        public int count;
        /**
         * Value of count at the last successful update; count - lastCount is the number of new
         * readings.
         */
        public int lastCount;
        public final int[] samples;
        public final BeaconSample sample = BeaconSample.this;

        public RssiHistory() {
            super();
            this.count = 0;
            this.lastCount = 0;
            this.samples = new int[64];
        }

        // averages the buffered readings, drops those beyond one standard deviation
        // and refreshes the mean RSSI, proximity and distance of the sample
        public synchronized void update() {
            int available = Math.min(this.count, 64);
            // At most the 16 newest unseen readings feed recentMean; for example, count 70 and
            // lastCount 50 give available 64 and recent 16.
            int recent = Math.min(Math.min(this.count - this.lastCount, 16), available);
            // Nothing new is buffered since the last refresh. The sample keeps its old values and stays dirty.
            if(recent == 0) {
                return;
            }

            int position = this.count - 1;
            long sum = 0L;
            long sumOfSquares = 0L;
            int i;
            for(i = 0; i < recent; ++i) {
                int sample = this.samples[position & 63];
                sum += (long) sample;
                sumOfSquares += (long) (sample * sample);
                --position;
            }

            // Integer mean of the recent readings only; it becomes meanRssi, while the filtered
            // mean over the whole buffer drives proximity and distance.
            int recentMean = (int) (sum / recent);
            for(; i < available; ++i) {
                int sample = this.samples[position & 63];
                sum += (long) sample;
                sumOfSquares += (long) (sample * sample);
                --position;
            }

            double total = available;
            double mean = sum / total;
            // Population standard deviation computed as the mean of squares minus the squared
            // mean; if every reading is equal, the deviation is 0 and nothing is dropped, because
            // no value lies strictly outside the range.
            double deviation = Math.sqrt(sumOfSquares / total - mean * mean);
            double lower = mean - deviation;
            double upper = deviation + mean;
            int index = this.count - 1;
            int kept = available;
            for(int j = 0; j < available; ++j) {
                int sample = this.samples[index & 63];
                double value = sample;
                if(value < lower || upper < value) {
                    sum -= (long) sample;
                    kept--;
                }

                --index;
            }

            // Skips the division when every reading was dropped; mean then keeps its unfiltered
            // value.
            if(kept > 0) {
                mean = (double) sum / kept;
            }

            meanRssi = recentMean;
            proximity = ProximityEstimator.estimateProximity(device, (int) mean, txPower);
            // Uses the log-distance model with exponent 2: a mean of -69 with txPower -59 gives
            // 10^0.5, about 3.16.
            distance = Math.pow(10.0D, -((mean - txPower) / 20.0D + 0.0D));
            lastCount = count;
            dirty = false;
        }
    }

    static {
        DEFAULT_VALUE = 0;
        BeaconSample.class.getSimpleName().concat(".");
    }

    public BeaconSample(BluetoothDevice device, UUID uuid, int major, int minor, int txPower, int rssi, long timestamp) {
        super(uuid, major, minor);
        this.meanRssi = DEFAULT_VALUE;
        this.distance = -1.0D;
        this.proximity = Beacon.Proximity.Unknown;
        this.dirty = false;
        this.ready = false;
        this.description = null;
        rssiHistory = new RssiHistory();
        this.device = device;
        this.txPower = txPower;
        this.rssi = rssi;
        this.timestamp = timestamp;
        synchronized(rssiHistory) {
            // A reading equal to DEFAULT_VALUE (0) is not buffered, and the sample stays clean.
            if(rssi != DEFAULT_VALUE) {
                rssiHistory.samples[(rssiHistory.count & 0x3f)] = rssi;
                rssiHistory.count++;
                this.dirty = true;
            }

        }
    }

    public final boolean equals(Object obj) {
        boolean result = false;
        if(!super.equals(obj)) {
            return false;
        }
        else {
            boolean sameDevice;
            if(obj != null && obj instanceof BeaconSample) {
                BluetoothDevice ownDevice = this.device;
                BluetoothDevice otherDevice = ((BeaconSample)obj).device;
                // Devices match when both are null or when the other's device equals this one's; a
                // null on one side only fails.
                sameDevice = (otherDevice != null || ownDevice == null) && (otherDevice == null || otherDevice.equals(ownDevice));
            }
            else {
                sameDevice = false;
            }

            if(sameDevice) {
                result = true;
            }

            return result;
        }
    }


    public final String toString() {
        if(this.description == null) {
            this.description = String.format("PBeacon[%s:%05d:%05d]%s", new Object[]{this.uuid.toString(), Integer.valueOf(this.major), Integer.valueOf(this.minor), this.device});
        }

        return this.description;
    }
}
