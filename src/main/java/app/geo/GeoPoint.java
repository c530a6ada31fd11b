/*
 * Location value with fixed coordinates and altitude, a mutable accuracy and a timestamp, built
 * from raw degrees or from an Android Location. Distances come from Location.distanceBetween.
 * distanceToBounds sorts the point by whether it lies inside the box's latitude band, its
 * longitude band, both or neither, and measures to the matching edges or corners.
 */
package app.geo;

import android.location.Location;

public final class GeoPoint implements Cloneable {
    public final double latitude;
    public final double longitude;
    public final double altitude;
    public final LatLngPair point;
    public final Timestamp time;
    public double accuracy;
    
    public GeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = 0;
        // A value of -1 marks accuracy as unknown; the Location constructor uses the same value
        // when no accuracy is present.
        this.accuracy = -1;
        // Records creation time, not a measurement time.
        this.time = new Timestamp();
        this.point = new LatLngPair(latitude, longitude);
    }

    public GeoPoint(Location newLocation) {
        if (newLocation == null) throw new NullPointerException("newLocation is null");
        // Exactly (0,0) is rejected as a location.
        if (0 == newLocation.getLatitude() && 0 == newLocation.getLongitude()) throw new IllegalArgumentException("newLocation is (0,0)");
        this.latitude = newLocation.getLatitude();
        this.longitude = newLocation.getLongitude();
        this.altitude = newLocation.getAltitude();
        this.accuracy = newLocation.getAccuracy();
        // Long division drops the sub-second part: 1500 ms becomes 1 s and then a Timestamp of
        // 1000 ms.
        this.time = Timestamp.fromSeconds((newLocation.getTime() / 1000));
        if (!newLocation.hasAccuracy()) {
            this.accuracy = -1;
        }
        this.point = new LatLngPair(this.latitude, this.longitude);
    }
    
    @Override
    public GeoPoint clone() {
        try {
            // A shallow copy: point and time are shared, and both have only final fields; accuracy
            // is copied by value.
            GeoPoint o = (GeoPoint) super.clone();
            return o;
        }
        catch (CloneNotSupportedException e) {
            throw new RuntimeException();
        }
    }
    
    /**
     * Returns the distance in meters, or 0 when other is null.
     */
    public double distanceTo(GeoPoint other) {
        if (other != null) {
            float[] results = new float[3];
            Location.distanceBetween(this.latitude, this.longitude, other.latitude, other.longitude, results);
            return results[0];
        }
        return 0;
    }
    
    public double distanceToBounds(GeoBounds bounds) {
        // Both bounds are inclusive, and each test can match only when south <= north and west <=
        // east.
        boolean contain_n = ((this.point.latitude <= bounds.north && this.point.latitude >= bounds.south));
        boolean contain_e = ((this.point.longitude <= bounds.east && this.point.longitude >= bounds.west));
        if (contain_n && contain_e) {
            return 0;
        }
        else if (contain_n) {
            // Inside the latitude band, it measures to the east and west edges at the point's own
            // latitude and keeps the smaller.
            GeoPoint a = new GeoPoint(this.point.latitude, bounds.east);
            GeoPoint b = new GeoPoint(this.point.latitude, bounds.west);
            return Math.min(this.distanceTo(a), this.distanceTo(b));
        }
        else if (contain_e) {
            GeoPoint a = new GeoPoint(bounds.north, this.point.longitude);
            GeoPoint b = new GeoPoint(bounds.south, this.point.longitude);
            return Math.min(this.distanceTo(a), this.distanceTo(b));
        }
        else {
            // Outside both bands, it picks the nearer north corner and then compares it with the
            // south corner on the same side; if ne < nw the result is min(ne, se).
            double ne = this.distanceTo(new GeoPoint(bounds.north, bounds.east));
            double nw = this.distanceTo(new GeoPoint(bounds.north, bounds.west));
            if (ne < nw) {
                return Math.min(ne, this.distanceTo(new GeoPoint(bounds.south, bounds.east)));
            }
            return Math.min(nw, this.distanceTo(new GeoPoint(bounds.south, bounds.west)));
        }
    }
    
    public String toString() {
        return String.format("<lat:%f lng:%f>", this.latitude, this.longitude);
    }
}
