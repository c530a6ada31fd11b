/*
 * Persists the downloaded announcement beacons and reads a reset date from a private
 * SharedPreferences file, reached through a lazily created single instance. saveBeacons writes
 * each beacon as five comma-separated fields followed by a colon. getBeacons splits that text back
 * into AbBeacon objects.
 */
package app.bridge;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;

import app.geo.Timestamp;

public final class AnnounceStore
{
    public static AnnounceStore instance;
    public final SharedPreferences prefs;

    /**
     * AppConfig.context must be set before the first getInstance call, since the preferences are
     * opened here.
     */
    public AnnounceStore()
    {
        this.prefs = AppConfig.context.getSharedPreferences("jp.co.belsabex.hubea.devkit.settings",
                Context.MODE_PRIVATE);
    }

    public final ArrayList getBeacons()
    {
        String cache = prefs.getString("downloaded_announce_beacons", null);

        if (TextUtils.isEmpty(cache)) {
            return new ArrayList();
        }

        ArrayList beacons = new ArrayList();
        // The trailing colon that saveBeacons writes yields no extra item, because split drops
        // trailing empty strings.
        String[] items = cache.split(":");

        for (String item : items) {
            String[] fields = item.split(",");

            // Records without exactly five fields, or whose numbers or timestamp fail to parse,
            // are skipped silently rather than failing the whole list.
            if ((fields != null) && (fields.length == 5)) {
                try {
                    beacons.add(new AbBeacon(Integer.parseInt(fields[0]),
                            Integer.parseInt(fields[1]),
                            Integer.parseInt(fields[2]),
                            Boolean.parseBoolean(fields[3]),
                            new Timestamp(Long.parseLong(fields[4]))));
                }
                catch (Throwable throwable) {
                    // Ignored
                }
            }
        }

        return beacons;
    }

    public final Timestamp getResetDate()
    {
        // Zero means no date is stored and maps to fromSeconds(0.0).
        long time = prefs.getLong("omotenashi_reset_date", 0);
        // Stored in seconds since 2001-01-01 UTC; converted to epoch milliseconds
        return (time == 0)
                ? Timestamp.fromSeconds(0.0)
                : new Timestamp((long) ((double) time * 1000 + 9.783072E11));
    }

    public final void saveBeacons(ArrayList beacons)
    {
        StringBuilder value = new StringBuilder();

        for (int i = 0, m = beacons.size(); i < m; i++) {
            AbBeacon beacon = (AbBeacon) beacons.get(i);

            value.append(beacon.scenarioId);
            value.append(",");
            value.append(beacon.positionX);
            value.append(",");
            value.append(beacon.positionY);
            value.append(",");
            value.append(beacon.mugen);
            value.append(",");
            value.append(beacon.scenario.millis);
            value.append(":");
        }

        // Replaces the whole stored list. apply writes to disk asynchronously, but the in-memory
        // preferences change at once, so getBeacons sees the new value immediately.
        prefs.edit().putString("downloaded_announce_beacons", value.toString()).apply();
    }

    public static AnnounceStore getInstance()
    {
        if (instance == null) {
            instance = new AnnounceStore();
        }

        return instance;
    }
}
