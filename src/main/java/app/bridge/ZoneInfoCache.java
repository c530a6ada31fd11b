package app.bridge;

import android.location.Location;

import app.geo.GeoPoint;
import app.geo.GeoBounds;
import app.geo.Timestamp;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Local zone info cache loaded from zoneinfo.json.
 */
public final class ZoneInfoCache {

    public static ZoneInfoCache instance;

    public GeoPoint center = null;       // Map center location
    public double distance = 0;           // Distance from center to the east edge
    public int[] scenarioIds = null;      // Setting IDs that have zones
    public JSONObject zoneToScenarios = null;  // "settingId" → [GeoBounds, GeoBounds, ...]
    public JSONObject scenarioByZone = null;     // "settingId" → scenarioId

    /**
     * Created on first call, so zoneinfo.json is read only once per instance.
     */
    public static ZoneInfoCache getInstance() {
        if (instance == null) {
            instance = new ZoneInfoCache();
        }
        return instance;
    }

    public ZoneInfoCache() {
        // Load zoneinfo.json from the data directory if present
        try {
            File file = new File(AppConfig.appKey, "zoneinfo.json");
            if (file.exists()) {
                FileInputStream fis = new FileInputStream(file);
                byte[] data = new byte[(int) file.length()];
                fis.read(data);
                fis.close();
                JSONObject root = new JSONObject(new String(data, "UTF-8"));
                JSONObject zone = root.optJSONObject("zone");
                // A missing "zone" object throws here and is swallowed, so every field keeps its
                // default.
                GeoBounds mapZone = new GeoBounds(
                    zone.optDouble("north"), zone.optDouble("south"),
                    zone.optDouble("east"), zone.optDouble("west"));
                JSONArray rects = root.optJSONArray("rects");
                if (rects != null) {
                    loadZones(mapZone, rects);
                }
            }
        } catch (Throwable t) {
            // Ignore missing or malformed zone info
        }
    }

    /**
     * Load zone data from the map zone and its rects.
     */
    public void loadZones(GeoBounds mapZone, JSONArray rects) {
        try {
            // Center = midpoint of the map zone
            double centerLat = (mapZone.north + mapZone.south) / 2.0;
            double centerLng = (mapZone.east + mapZone.west) / 2.0;
            center = new GeoPoint(centerLat, centerLng);
            // Distance = center to East edge
            double edgeLat = (mapZone.north + mapZone.south) / 2.0;
            double edgeLng = mapZone.east;
            new Timestamp();
            float[] results = new float[3];
            Location.distanceBetween(centerLat, centerLng, edgeLat, edgeLng, results);
            // results[0] is the distance in metres.
            distance = results[0];

            JSONObject settingToScenario = new JSONObject();
            JSONObject scenarioToRegions = new JSONObject();
            for (int i = 0; i < rects.length(); i++) {
                JSONObject zoneRect = rects.getJSONObject(i);
                // A rect with no settingId is filed under "0".
                String settingId = "" + zoneRect.optInt("settingId");
                // Build Region object
                GeoBounds rgn = new GeoBounds(
                    zoneRect.optDouble("north"), zoneRect.optDouble("south"),
                    zoneRect.optDouble("east"), zoneRect.optDouble("west"));
                JSONArray regions = scenarioToRegions.optJSONArray(settingId);
                if (regions == null) {
                    regions = new JSONArray();
                    scenarioToRegions.putOpt(settingId, regions);
                }
                // Rects that share a settingId are collected in file order.
                regions.put(rgn);
                // First scenario wins (only set if not already present)
                int scenarioId = zoneRect.optInt("scenarioId");
                // optInt returns 0 when the key is absent, so a stored scenarioId of 0 can be
                // replaced by a later rect.
                if (settingToScenario.optInt(settingId) == 0) {
                    settingToScenario.put(settingId, scenarioId);
                }
            }
            // Both maps are published together, and only after the whole loop succeeds. A parse
            // error leaves the earlier values in place.
            zoneToScenarios = scenarioToRegions;
            scenarioByZone = settingToScenario;

            // The order of scenarioIds follows the JSONObject's key iteration, not file order. A
            // null result means no zones.
            if (settingToScenario.length() != 0) {
                scenarioIds = new int[scenarioByZone.length()];
                int idx = 0;
                Iterator<String> keys = scenarioByZone.keys();
                while (keys.hasNext()) {
                    // Every key was built from an int, so parsing it cannot fail.
                    scenarioIds[idx++] = Integer.parseInt(keys.next());
                }
            } else {
                scenarioIds = null;
            }
        } catch (Exception e) {
            // Ignore parse errors
        }
    }

    /**
     * Returns the scenario ID for a given settingId, or 0 if not found.
     */
    public int getScenarioId(int settingId) {
        synchronized (this) {
            if (zoneToScenarios != null) {
                // Returns 0 for an unknown settingId.
                return scenarioByZone.optInt("" + settingId);
            }
            return 0;
        }
    }

    /**
     * Returns list of GeoBounds objects for a given settingId, or null if there are none.
     */
    public ArrayList getZoneRects(int settingId) {
        synchronized (this) {
            JSONObject rects = zoneToScenarios;
            if (rects == null) return null;
            JSONArray arr = rects.optJSONArray("" + settingId);
            if (arr == null) return null;
            ArrayList result = new ArrayList(arr.length());
            for (int i = 0; i < arr.length(); i++) {
                Object obj = arr.opt(i);
                // The entries are the GeoBounds that loadZones filed under this settingId.
                if (obj instanceof GeoBounds) {
                    result.add(obj);
                }
            }
            return result;
        }
    }
}
