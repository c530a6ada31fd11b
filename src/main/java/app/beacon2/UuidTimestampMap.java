package app.beacon2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

/**
 * Maps each UUID to a list of timestamps.
 */
public final class UuidTimestampMap extends HashMap<UUID,ArrayList<Long>> {
}
