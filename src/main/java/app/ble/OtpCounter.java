package app.ble;

import numeric.UInt32;

public final class OtpCounter implements CounterSource {

    public static final UInt32 maxGap;

    public UInt32 counter = UInt32.ZERO;
    public UInt32 window = UInt32.ZERO;
    public UInt32 lastSync = UInt32.ZERO;
    // set once a counter beyond the maximum gap has been accepted
    public boolean driftDetected = false;

    static {
        UInt32 intmax = UInt32.MAX_VALUE;
        UInt32 two = UInt32.fromLong(2L);
        // 0xFFFFFFFF / 2 = 0x7FFFFFFF (2147483647), half the 32-bit range.
        maxGap = new UInt32((int) ((intmax.value & 0xFFFFFFFFL) / (two.value & 0xFFFFFFFFL)));
    }

    public OtpCounter() {
        super();
    }

    /**
     * Reset the resynchronization state. After this call, the next received
     * counter is validated against this counter value.
     *
     * @param value the state to resync to
     */
    public final void resync(long value) {
        // Setting both values means the next counter must equal value, or be at most 10 ahead.
        this.lastSync = this.window = UInt32.fromLong(value);
        this.driftDetected = false;
    }

    @Override
    public final int validate(long received) {
        // Offsets from lastSync are taken mod 2^32 to survive wraparound. For example, lastSync
        // 0xFFFFFFF0 and received 5 give dd = 21.
        UInt32 windowDiff = new UInt32(this.window.value - this.lastSync.value);
        long wd = windowDiff.longValue();
        UInt32 receivedValue = UInt32.fromLong(received);
        UInt32 desiredDiff = new UInt32(receivedValue.value - this.lastSync.value);
        long dd = desiredDiff.longValue();

        // A counter is accepted at the window or up to 10 past it. Anything behind the window
        // returns -7.
        if (wd == dd) {
            ; //Nothing
        } else if (wd < dd) {
            UInt32 ddUInt = UInt32.fromLong(dd);
            UInt32 wdUInt = UInt32.fromLong(wd);
            UInt32 diff = new UInt32(ddUInt.value - wdUInt.value);
            long diffLong = diff.longValue();
            if (diffLong > 10) {
                return -7; // counter too far ahead
            }
        } else {
            return -7; // counter behind the window
        }

        long maxGapLong = maxGap.longValue(); //Unsigned long
        // Once an offset beyond half the range is accepted, offsets at or below it are refused
        // until resync.
        if (!this.driftDetected) {
            if (dd > maxGapLong) {
                this.driftDetected = true;
            }
        } else {
            if (dd <= maxGapLong) {
                return -7;
            }
        }

        // Move the window past the received counter
        this.window = new UInt32(receivedValue.value + UInt32.ONE.value); //Unsigned int addition, wrapping around
        return 0;
    }

    public final void setCounter(long value) {
        this.counter = UInt32.fromLong(value);
    }

    @Override
    public final long nextCounter() {
        UInt32 ret = this.counter;
        // Returns the current value, then increments it. 0xFFFFFFFF wraps to 0.
        this.counter = new UInt32(ret.value + UInt32.ONE.value); //Unsigned int addition, wrapping around
        return ret.longValue();
    }
}
