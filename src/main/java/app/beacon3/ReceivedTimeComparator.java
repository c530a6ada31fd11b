/*
 * Sorts notification JSON objects by their lastReceived value, oldest first; if either value is
 * missing or cannot be read as a long, the pair counts as equal.
 */
package app.beacon3;

import java.util.Comparator;

import org.json.JSONObject;

public final class ReceivedTimeComparator implements Comparator {
    public ReceivedTimeComparator() {
        super();
    }

    @Override  // java.util.Comparator
    public final int compare(Object first, Object second) {
        JSONObject firstObject = (JSONObject)first;
        JSONObject secondObject = (JSONObject)second;
        int result = 0;
        try {
            // Long.compare avoids overflow from subtracting large millisecond values.
            result = Long.compare(firstObject.getLong("lastReceived"), secondObject.getLong("lastReceived"));
        }
        catch(Exception ignored) {
        }

        return result;
    }
}
