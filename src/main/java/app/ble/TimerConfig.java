package app.ble;

import java.util.ArrayList;

import model.UniqueIdGenerator;

/**
 * Holds a 20-byte record: a header followed by four 3-byte entries (port, on, off) at offsets 8,
 * 11, 14 and 17.
 */
public final class TimerConfig {

    public static TimerConfig instance;

    public int mode = -2;
    public int index = -1;
    public boolean signaled;
    public long timestamp = -1L;
    public byte[] data;

    /**
     * Port 0xFF marks an unused entry and passes the port check in dispatch.
     */
    public TimerConfig() {
        super();

        // the port byte of each of the four entries starts as 0xFF
        this.data = new byte[20];
        this.data[ 8] = (byte) 0xFF;
        this.data[11] = (byte) 0xFF;
        this.data[14] = (byte) 0xFF;
        this.data[17] = (byte) 0xFF;
    }

    public TimerConfig(int instruction, long timestamp) {
        this();
        this.mode = instruction;
        this.timestamp = timestamp;
    }

    /** Reads the 16-bit little-endian value at offset 3. */
    public final int getHeaderValue() {
        return ((this.data[4] & 0xFF) << 8) +
               (this.data[3] & 0xFF);
    }

    /**
     * Nothing is reported without a listener or in mode 1. Otherwise the listener gets null
     * entries when a flagged entry is cut short.
     */
    public final void dispatch(SendWorker.SendListener listener) {
        if (listener == null || this.mode == 1)
            return;

        ArrayList<UniqueIdGenerator> entries = null;

        // check if the bitset byte is present
        parse:
        if (this.data != null && this.data.length >= 7) {
            // read the byte as a bitset indicating which entries are present
            final int bitset = this.data[7];
            entries = new ArrayList<>();

            // for all 4 trailer objects
            for (int i = 0; i < 4; i ++) {
                // if the bit is not set, skip this iteration
                if ((bitset & (1 << i)) == 0) continue;
                else if (this.data.length < (i + 1) * 3 + 8) {
                    // if we do not have all 3 values, report no entries
                    entries = null;
                    break parse;
                }

                final UniqueIdGenerator entry = new UniqueIdGenerator();

                final int offset = i * 3 + 8;
                final int port = this.data[offset + 0] & 0xFF;
                final int on = this.data[offset + 1] & 0xFF;
                final int off = this.data[offset + 2] & 0xFF;
                // The units are 30 s. The largest byte, 255, gives 7,650,000 ms, which is the
                // upper limit checked below.
                final int onTime = on * 30000;
                final int offTime = off * 30000;

                // sanity-check the parameters being returned
                if (port < 0 || port >= 11 && port != 255)
                    throw new IllegalArgumentException("port:"+port+" is illegal");
                if (onTime > 7650000 || onTime < 0)
                    throw new IllegalArgumentException("onTime:"+onTime+" is illegal");
                if (offTime > 7650000 || offTime < 0)
                    throw new IllegalArgumentException("offTime:"+offTime+" is illegal");

                // add the entry to the list
                entry.port = port;
                entry.onTime = onTime;
                entry.offTime = offTime;
                entries.add(entry);
            }
        }
        listener.onSendComplete(this.getHeaderValue(), this.index, entries);
    }

    public final void setTimes(int hi, int lo) {
        BluetoothUtils.putShortLe(1, this.data, hi);
        BluetoothUtils.putShortLe(3, this.data, lo);

        BluetoothUtils.putShortLe(5, this.data, 0);
    }

    /**
     * notify needs this monitor. Only the first call wakes a waiter, and the method always returns
     * true.
     */
    public final synchronized boolean signal() {
        if (!this.signaled) {
            this.signaled = true;
            this.notify();
        } return this.signaled;
    }
}
