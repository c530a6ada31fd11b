/*
 * Immutable latitude and longitude pair.
 */
package app.geo;

public final class LatLngPair {
    public final double latitude;
    public final double longitude;
    public LatLngPair(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
