/*
 * Mutable box of latitude and longitude limits, read by GeoPoint.distanceToBounds.
 */
package app.geo;

public final class GeoBounds {
    public double north;
    public double south;
    public double west;
    public double east;
    public GeoBounds() {
        
    }

    /**
     * Arguments come as north, south, east, west, unlike the field order; toString prints them as
     * N, S, E, W.
     */
    public GeoBounds(double north, double south, double east, double west) {
        this.north = north;
        this.south = south;
        this.east = east;
        this.west = west;
    }
    public String toString() {
        return String.format("[N:%f,S:%f,E:%f,W:%f]", north, south, east, west);
    }
}
