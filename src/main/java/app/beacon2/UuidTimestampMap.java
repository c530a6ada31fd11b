package app.beacon2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

/**
 * Maps each UUID to the BeaconId keys registered for it (-1 = every key).
 */
public final class UuidTimestampMap extends HashMap<UUID,ArrayList<Long>> {
}
