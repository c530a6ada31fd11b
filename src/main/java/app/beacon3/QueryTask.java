/*
 * Has the server decrypt a label's data with the region's current rule, then records the outcome
 * in that label's state entry (the map QueryState creates) and clears its inQuery flag. The entry
 * is updated while holding the lock on the region's properties map, and only a successful,
 * non-empty result reaches the region callback.
 */
package app.beacon3;

import java.util.Map;

import app.bridge.BeaconWebApi;

/**
 * Has the server decrypt a label's belsabex data (the rule's decrypt URI), records the result in
 * the region's properties and hands the decrypted data on.
 */
public final class QueryTask implements Runnable {
    public final String key;
    public final BeaconRegion region;
    public final byte[] rawData;

    public QueryTask(String key, BeaconRegion region, byte[] rawData) {
        this.key = key;
        this.region = region;
        this.rawData = rawData;
    }

    @Override
    public void run() {
        BeaconAction rule = this.region.currentRule;
        // The one-slot array carries the decrypted bytes out of sendActionPayload; success needs a
        // rule, status 0 and a filled slot.
        byte[][] out = new byte[1][];
        boolean ok = rule != null
                && BeaconWebApi.getInstance().sendActionPayload(rule.extraTag, rule.id, this.key, this.rawData, out) == 0
                && out[0] != null;
        synchronized (this.region.properties) {
            Map<String, Object> state = this.region.properties.get(this.key);
            // An entry removed meanwhile is left alone.
            if (state != null) {
                state.put("lastRawData", ok ? out[0] : null);
                state.put("lastQueryResult", ok);
                state.put("lastDate", System.currentTimeMillis());
                state.put("inQuery", Boolean.FALSE);
            }
        }
        if (ok && out[0].length > 0) {
            this.region.callback.onPayloadReceived(this.key, out[0]);
        }
    }
}
