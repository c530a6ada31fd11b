/*
 * Holds one Bluetooth sighting: kind, device name, manufacturer data, signal strength, transmit
 * power, a proximity map and a session timestamp. `rssi`, `resolved`, `label`, `note` and
 * `session` stay writable after construction, and `resolved` starts false. `toString` reads keys 3
 * and 4 of the manufacturer data as `Integer` and key 5 as `byte[]`.
 */
package app.beacon3;

import android.util.SparseArray;

import app.beacon.Proximity;
import app.geo.Timestamp;
import app.text.AddressFormat;

import java.util.HashMap;
import java.util.Map;

public final class BeaconSighting {
	public final int kind;
	public final String deviceName;
	public final SparseArray<Object> manufacturerData;
	public int rssi;
	public final int txPower;
	public final Map<Proximity, Integer> typeMap;
	public boolean resolved;
	public String label;
	public String note;
	public Timestamp session;

	public BeaconSighting(int kind, String deviceName, SparseArray<Object> manufacturerData, int rssi, int txPower, HashMap<Proximity, Integer> typeMap, Timestamp session) {
		this.kind = kind;
		this.deviceName = (deviceName == null) ? null : deviceName;
		this.manufacturerData = manufacturerData;
		this.rssi = rssi;
		this.txPower = txPower;
		this.typeMap = typeMap;
		this.session = session;
		this.resolved = false;
	}
	
	@Override
	public final String toString() {
		StringBuilder sb = new StringBuilder("HDKMAS(")
			.append(AddressFormat.format(kind)).append(",")
			.append(deviceName).append(",rssi:")
			.append(rssi).append(",txp:").append(txPower);

		SparseArray<Object> sparse = this.manufacturerData;
		// A missing key prints as empty; a value of another type at these keys throws
		// `ClassCastException`.
		sb.append(",major:").append((sparse.get(3) != null) ? (Object) ((Integer) sparse.get(3)) : "")
			.append(",minor:").append((sparse.get(4) != null) ? (Object) ((Integer) sparse.get(4)) : "")
			.append(",dev.s(");
		Object obj = sparse.get(5);
		if (obj != null) {
			byte[] cb = ((byte[]) obj);
			if (cb.length>0) {
				// Each byte is printed as a signed decimal followed by a comma.
				for (byte el : cb) {
					sb.append(el).append(",");
				}
			}
		}
		return sb.append("),").append(session).toString();

	}
}
