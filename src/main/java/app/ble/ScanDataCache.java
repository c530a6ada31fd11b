package app.ble;

import java.util.Arrays;

public final class ScanDataCache {

    public byte[] data;
    public int version;

    // Returns true when data and version are unchanged; otherwise stores them and returns false.
    public boolean updateData(final int version, byte[] data) {
        // Arrays.equals compares contents, and two null arrays compare equal.
        synchronized (this)
        {
            final boolean result;

            synchronized (this)
            {
                result = (Arrays.equals(data, this.data) &&
                                version == this.version);
            }

            if (result)
                return true;

            synchronized (this)
            {
                // The array is stored by reference, so later changes the caller makes to it also
                // change the cached data.
                this.data = data;
                this.version = version;
            }

            return false;
        }
    }
}
