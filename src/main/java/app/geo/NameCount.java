/*
 * Mutable holder pairing a name with a count; they start as null and 0.
 */
package app.geo;

public final class NameCount {
    public String name;
    public int count;
}
