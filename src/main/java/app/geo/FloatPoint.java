/*
 * Immutable pair of float coordinates, set once at construction.
 */
package app.geo;

public final class FloatPoint {
    public final float x;
    public final float y;
    public FloatPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
