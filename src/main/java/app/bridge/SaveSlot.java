/*
 * Plain mutable record grouping a UUID, sequence, kind, priority and region data.
 */
package app.bridge;

import app.geo.RawData;

import java.util.UUID;

public final class SaveSlot {
    public UUID uuid;
    public int sequence;
    public int kind;
    public int priority;
    public RawData region;
}
