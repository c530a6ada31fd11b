/*
 * Point in time stored as milliseconds since the Unix epoch, with seconds-based factories and
 * arithmetic, equality on the millisecond value, and formatting through one shared
 * SimpleDateFormat.
 */
package app.geo;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class Timestamp {
    public final long millis;
    public static SimpleDateFormat formatter;
    
    public static Timestamp fromSeconds(double seconds) {
        // The cast truncates toward zero: 1.0009 s gives 1000 ms.
        return new Timestamp((long)(seconds * 1000.0));
    }
    public static Timestamp fromNowPlusSeconds(double seconds) {
        return new Timestamp(System.currentTimeMillis() + (long)(seconds * 1000.0));
    }
    public Timestamp() {
        this.millis = System.currentTimeMillis();
    }
    public Timestamp(long utcmillis) {
        this.millis = utcmillis;
    }
    public int compare(Timestamp other) {
        long diff = this.millis - other.millis;
        if (diff == 0) return 0;
        if (diff < 0) return -1;
        return 1;
    }
    public Timestamp plusSeconds(double seconds) {
        return new Timestamp(this.millis + (long)(seconds * 1000.0));
    }
    public String format() {
        // SimpleDateFormat is not thread-safe, so the lazily created formatter is made and used
        // under the class lock.
        synchronized (Timestamp.class) {
            if (null == formatter) {
                formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
            }
            return formatter.format(new Date(this.millis));
        }
    }
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (null == o) return false;
        if (Timestamp.class != o.getClass()) return false;
        Timestamp t = (Timestamp)o;
        if( this.millis == t.millis ) return true;
        return false;
    }
    public double toSeconds() {
        return (double)this.millis / (double)1000.0;
    }
    public double toAppleReferenceSeconds() {
        // Subtracts a fixed 978307200 seconds from the Unix-second value; 978307201 s gives 1.0.
        return (this.toSeconds() - (double)978307200.0);
    }
    @Override
    public int hashCode() {
        // Folds the high and low 32 bits the same way Long.hashCode does, which keeps it
        // consistent with equals.
        return (int)(millis ^ (millis >>> 32));
    }
    public String toString() {
        return this.format();
    }
}
