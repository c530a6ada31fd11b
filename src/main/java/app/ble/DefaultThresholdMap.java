package app.ble;

import java.util.HashMap;

import app.beacon.Proximity;

/**
 * Integer.MIN_VALUE marks a proximity as unset, so mergeMaps lets fallback values through for it.
 */
public final class DefaultThresholdMap extends HashMap<Proximity, Integer> {

    public DefaultThresholdMap() {
        put(Proximity.Far, new Integer(Integer.MIN_VALUE));
        put(Proximity.Near, new Integer(Integer.MIN_VALUE));
        put(Proximity.Immediate, new Integer(Integer.MIN_VALUE));
        put(Proximity.Touch, new Integer(Integer.MIN_VALUE));
        put(Proximity.Unknown, new Integer(Integer.MIN_VALUE));
    }
}
