/*
 * Handles a payload received for a label on behalf of a BeaconRegion, and ignores labels found in
 * the shared registry. With no current rule, the raw bytes go straight to the region's callback.
 * Otherwise, per-label properties read under the region's properties lock decide between
 * re-reporting the last payload and posting a new QueryTask to the region's handler.
 */
package app.beacon3;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.Map;

/**
* Handles received data for a label: reports cached data or starts a query
*/
public final class CacheUpdateTask implements Runnable {

    public final BeaconRegion owner;
    public final byte[] data;
    public final String key;

    public CacheUpdateTask(String label, BeaconRegion regionHandler, byte[] rawData) {
        this.owner = regionHandler;
        this.data = rawData;
        this.key = label;
    }

    @Override
    public void run() {
        final BeaconRegion My = this.owner;
        final byte[] rawData = this.data;

        // Blacklisted label "00000000" -> ignoring
        if (!this.key.equals("00000000")) {
            boolean isBlk;
            synchronized (BeaconRegion.registry) {
                // An empty label is never treated as registered; the registry is read under its
                // own lock.
                isBlk = !TextUtils.isEmpty(this.key) && BeaconRegion.registry.contains(this.key);
            }
            if (!isBlk) {
                // Without specific rules the data is forwarded directly
                if (My.currentRule == null) {
                    // An empty payload produces no callback at all.
                    if (rawData.length > 0) {
                        My.callback.onPayloadReceived(this.key, rawData);
                    }
                } else {
                    synchronized (My.properties) {
                        Map<String, Object> labelProps = My.properties.get(this.key);
                        boolean queryRequired = false;
                        byte[] lastRawData;
                        // Query not yet initialized or modified frame?
                        if (labelProps == null) {
                            queryRequired = true;
                            lastRawData = null;
                        } else {
                            byte[] cachedData = (byte[]) labelProps.get("lastEncryptedData");
                            lastRawData = (byte[]) labelProps.get("lastRawData");
                            final Boolean queryInProgress = (Boolean) labelProps.get("inQuery");
                            final Boolean lastQueryResult = (Boolean) labelProps.get("lastQueryResult");
                            final Long latestMillis = (Long) labelProps.get("lastDate");
                            // Interval since the last failure is less than 2 sec. -> Ignore
                            if ((lastQueryResult != null) && !lastQueryResult &&
                                    latestMillis - System.currentTimeMillis() >= -2000L) {
                                return;
                            }
                            // Only data that differs from the cached frame can make a query
                            // required, and only while no query is running; identical data keeps
                            // queryRequired false.
                            if (!Arrays.equals(rawData, cachedData)) {
                                queryRequired = !queryInProgress;
                            }
                        }

                        // The last payload is reused when one exists and no new query is needed.
                        if ((lastRawData != null) && (lastRawData.length > 0) && !queryRequired) {
                            My.callback.onPayloadReceived(this.key, lastRawData);
                        } else {
                            if (!BeaconRegion.initialized) {
                                BeaconRegion.initialized = true;
                                My.properties.put(this.key, new QueryState(rawData));
                                // A new query is required for the label (or the data modified)
                                My.handler.post(new QueryTask(this.key, My, rawData));
                            }
                        }
                    }
                }
            }
        }
    }
}
