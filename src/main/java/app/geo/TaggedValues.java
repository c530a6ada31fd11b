/*
 * Mutable holder of a tag and two untyped values, all starting as null.
 */
package app.geo;

public final class TaggedValues {
    public String tag;
    public Object first;
    public Object second;
}
