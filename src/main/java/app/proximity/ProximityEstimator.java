/*
 * Estimates how close a Bluetooth device is by comparing its live RSSI with calibration data. A
 * stored per-address byte from rssiByAddress, if present, is shifted by a correction drawn from a
 * stored-value ladder. The result is then compared against Immediate, Near and Far path-loss
 * thresholds chosen for the running phone model from pathLossTableJson. Without a stored byte,
 * only the reported one-metre calibration is used.
 */
package app.proximity;

import android.bluetooth.BluetoothDevice;
import android.os.Build;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.beacon2.Beacon.Proximity;

public final class ProximityEstimator {

	/**
	 * Returns Immediate, Near, Far or Unknown; Unknown is reachable only when a stored value
	 * exists for the address.
	 */
	public static Proximity estimateProximity(final BluetoothDevice device, final int rssi, final int calibratedRSSI1m) {
		final ConcurrentHashMap<String, Byte> map = rssiByAddress;
		// Lookup uses the upper-cased address, so entries must be stored under upper-case keys to
		// be found.
		final Byte valByte = map.get(device.getAddress().toUpperCase());
		final int calibratedRSSI = rssi - calibratedRSSI1m;
		if (valByte == null) {
			// Fallback with a dead band of plus or minus 10 dB: rssi -60 with calibratedRSSI1m -65
			// gives 5, hence Near; rssi -80 gives -15, hence Far.
			return (calibratedRSSI >= 10 ? Proximity.Immediate : calibratedRSSI < -10 ? Proximity.Far : Proximity.Near);
		}
		// Positive when the live signal is weaker than the stored byte, so larger deltas mean
		// greater distance.
		final int rssiDelta = valByte.byteValue() - rssi;

		int rc = 0;

		// correction per stored value threshold
		final int[][] rcs = new int[][] { { -18, -77 }, { -14, -75 }, { -10, -74 }, { -6, -69 }, { -2, -65 }, { 2, -63 } };
		// Rows are ascending and the first row whose threshold is at least the stored value wins;
		// a stored -5 skips -18, -14, -10 and -6 and matches -2, so with calibratedRSSI1m -60 rc
		// is -65 - (-60) = -5. Stored values above 2 leave rc at 0.
		for (int[] i : rcs) {
			if (valByte.byteValue() <= i[0]) {
				rc = i[1] - calibratedRSSI1m;
				break;
			}
		}

		final String pathlossKey = String.format("a:%s", Build.MODEL);
		JSONObject p0 = null;
		try {
			// The table string is reparsed on every call; any JSON error here discards a partial
			// match and falls through to the defaults.
			final JSONArray table = new JSONObject(pathLossTableJson).getJSONArray("Table");
			for (int k = 0, kEnd = table.length(); k < kEnd; ++k) {
				JSONObject entry = table.getJSONObject(k);
				// Model names match case-insensitively against the "a:"-prefixed central key.
				if (pathlossKey.equalsIgnoreCase(entry.getString("central"))) {
					p0 = entry.getJSONObject("pathloss");
					break;
				}
			}
		} catch (JSONException e) {
			p0 = null;
		}
		// default thresholds when the model is not listed
		if (p0 == null) try {
			p0 = new JSONObject("{\"pathloss\":{\"I\":53,\"N\":73,\"F\":99}}").getJSONObject("pathloss");
		} catch (JSONException e) {
		}

		int[] pathLoss = null;
		if (p0 != null) {
			// If any of I, N or F cannot be read, the whole array is dropped and the result
			// becomes Unknown.
			pathLoss = new int[] { -128, -128, -128, -128 };
			try {
				pathLoss[0] = p0.getInt("I");
				pathLoss[1] = p0.getInt("N");
				pathLoss[2] = p0.getInt("F");
			} catch (final JSONException e) {
				pathLoss = null;
			}
		}
		if (pathLoss != null) {
			// Example with the defaults, stored -5, rssi -60 and rc -5: rssiDelta is 55, above 53
			// - 5 = 48 but within 73 - 5 = 68, so Near.
			if (rssiDelta <= pathLoss[0] + rc) {
				return Proximity.Immediate;
			}
			if (rssiDelta <= pathLoss[1] + rc) {
				return Proximity.Near;
			}
			if (rssiDelta <= pathLoss[2] + rc) {
				return Proximity.Far;
			}
		}
		// Reached when rssiDelta exceeds the Far limit plus rc, or when no thresholds could be
		// read.
		return Proximity.Unknown;
	}

	/**
	 * Parameter order is I, N, model, F; each entry ends with a comma so that calls can be
	 * concatenated directly.
	 */
	public static String buildEntry(final int i, final int n, final String model, final int f) {
		return String.format("{\"central\":\"a:%s\",\"pathloss\":{\"I\":%d,\"N\":%d,\"F\":%d}},", model, i, n, f);
	}

	/**
	 * Shared across threads; callers fill it with a stored signal byte per device address.
	 */
	public static final ConcurrentHashMap<String, Byte> rssiByAddress = new ConcurrentHashMap<String, Byte>();
	// Per-model path loss thresholds for Immediate, Near and Far
	public static final String pathLossTableJson =
	"{\"Table\":[" +
			buildEntry(48, 68, "302HW", 94) +
			buildEntry(47, 67, "304SH", 93) +
			buildEntry(57, 77, "305SH", 103) +
			buildEntry(59, 74, "401SO", 100) +
			buildEntry(50, 77, "402SH", 103) +
			buildEntry(64, 83, "6050F", 109) +
			buildEntry(54, 74, "AST21", 100) +
			buildEntry(70, 90, "CP-F50ak", 116) +
			buildEntry(60, 77, "F-02G", 103) +
			buildEntry(60, 75, "F-03G", 101) +
			buildEntry(52, 72, "F-05F", 98) +
			buildEntry(54, 74, "F-06F", 100) +
			buildEntry(53, 73, "FT142D", 99) +
			buildEntry(50, 70, "GT-I9505G", 96) +
			buildEntry(51, 71, "HTL23", 97) +
			buildEntry(63, 83, "HUAWEI G6-L22", 109) +
			buildEntry(54, 74, "HUAWEI P7-L10", 100) +
			buildEntry(57, 78, "K00Y", 104) +
			buildEntry(49, 69, "K010", 95) +
			buildEntry(45, 65, "K011", 91) +
			buildEntry(50, 70, "K014", 96) +
			buildEntry(52, 72, "KYY23", 98) +
			buildEntry(53, 73, "KYY24", 99) +
			buildEntry(56, 76, "Lenovo B8080-F", 101) +
			buildEntry(54, 74, "LG-D620", 100) +
			buildEntry(48, 69, "Nexus 9", 95) +
			buildEntry(58, 78, "SC-01F", 104) +
			buildEntry(58, 76, "SC-01G", 102) +
			buildEntry(45, 65, "SC-02F", 91) +
			buildEntry(63, 84, "SC-02G", 110) +
			buildEntry(50, 73, "SC-03G", 99) +
			buildEntry(51, 71, "SC-04E", 97) +
			buildEntry(61, 81, "SC-04F", 107) +
			buildEntry(54, 74, "SCL22", 100) +
			buildEntry(60, 80, "SCL23", 106) +
			buildEntry(54, 74, "SCL24", 100) +
			buildEntry(60, 84, "SCT21", 110) +
			buildEntry(65, 77, "SH-01G", 103) +
			buildEntry(66, 76, "SH-02G", 102) +
			buildEntry(48, 68, "SH-04F", 94) +
			buildEntry(55, 75, "SH-06F", 101) +
			buildEntry(47, 72, "SHIELD Tablet", 98) +
			buildEntry(53, 73, "SHL25", 99) +
			buildEntry(63, 83, "SM-T700", 109) +
			buildEntry(51, 71, "SM-T800", 97) +
			buildEntry(51, 67, "SO-01G", 93) +
			buildEntry(58, 78, "SO-03F", 104) +
			buildEntry(58, 78, "SO-04F", 104) +
			buildEntry(54, 74, "SO-05F", 100) +
			buildEntry(57, 77, "SOL25", 103) +
			buildEntry(58, 72, "SOL26", 98) +
			buildEntry(52, 72, "SOT21", 98) +
			buildEntry(49, 69, "Venue 8 3840", 95) +
			buildEntry(59, 77, "ZTE Blade Vec 4G", 103) +
			buildEntry(52, 72, "SHV-E300K", 98) +
			buildEntry(48, 68, "GT-I9500", 94) +
			buildEntry(52, 75, "SC-02E", 101) +
			buildEntry(54, 73, "LGL24", 99) +
			buildEntry(58, 78, "HUAWEI MT7-J1", 104) +
			buildEntry(59, 75, "Q5002", 101) +
			buildEntry(53, 73, "PC-TS508T1W", 99) +
			buildEntry(50, 72, "YOGA Tablet 2-830F", 98) +
			buildEntry(56, 72, "KYV31", 98) +
			buildEntry(47, 68, "SHV31", 94) +
			buildEntry(47, 67, "KYL23", 93) +
			buildEntry(52, 70, "403SC", 96) +
			buildEntry(52, 79, "401SH", 105) +
			buildEntry(47, 70, "KCP01K", 96) +
			buildEntry(52, 72, "M01", 98) +
			buildEntry(54, 71, "KYV32", 97) +
			buildEntry(60, 82, "KYV33", 108) +
			buildEntry(60, 80, "SHF31", 106) +
			buildEntry(52, 71, "ASUS_T00P", 97) +
			buildEntry(68, 94, "Nexus 6", 120) +
			buildEntry(50, 69, "403HW", 95) +
			buildEntry(52, 73, "Nexus 4", 99) +
			buildEntry(52, 75, "Nexus 5", 101) +
			buildEntry(56, 78, "Nexus 7", 104) +
			buildEntry(48, 69, "302KC", 95) +
			buildEntry(44, 65, "SO-02G", 91) +
			buildEntry(65, 91, "SGP712", 117) +
			buildEntry(59, 84, "SC-04G", 110) +
			buildEntry(62, 83, "SC-05G", 109) +
			buildEntry(60, 83, "SO-03G", 109) +
			buildEntry(51, 68, "SO-04G", 94) +
			buildEntry(63, 79, "SC-01H", 105) +
			buildEntry(63, 82, "SO-01H", 108) +
			buildEntry(43, 65, "Nexus 5X", 91) +
			buildEntry(63, 79, "Nexus 6P", 105) +
			"]}";
}
