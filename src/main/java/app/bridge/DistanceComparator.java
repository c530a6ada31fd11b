/*
 * Orders JSON objects by their "distance" number, smallest first.
 */
package app.bridge;

import java.util.Comparator;

import org.json.JSONObject;

public final class DistanceComparator implements Comparator {
    @Override
    public int compare(Object o1, Object o2) {
        JSONObject ab1 = (JSONObject) o1;
        JSONObject ab2 = (JSONObject) o2;
        // A missing or non-numeric distance becomes NaN, which Double.compare sorts after every
        // number.
        return Double.compare(ab1.optDouble("distance"), ab2.optDouble("distance"));
    }
}
