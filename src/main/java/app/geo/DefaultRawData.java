/*
 * A RawData with no extra members; its implicit constructor leaves the empty array.
 */
package app.geo;

public final class DefaultRawData extends RawData {
    
}
