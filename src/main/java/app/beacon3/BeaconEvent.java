/*
 * Represents one sighting of a beacon as UUID, major, minor, proximity code, accuracy, rssi and a
 * timestamp. Events come from a scanned Beacon through the constructor or fromAction, or from JSON
 * through fromJson. Every path maps proximity to the same codes: 1 unknown, 2 immediate, 3 near, 4
 * far. equals and hashCode cover the measurement fields but ignore target and mugen, so tagging an
 * event leaves its identity unchanged.
 */
package app.beacon3;

import app.beacon2.Beacon;
import app.geo.Timestamp;
import app.geo.UuidValue;
import app.format.IntFormatter;
import app.util.EventTypeMapper;

import java.util.UUID;

import org.json.JSONObject;

public final class BeaconEvent{

	public double accuracy;
	public BeaconAction.BeaconTarget target;
	public boolean mugen;
	public int major;
	public int minor;
	public int proximity;
	public int rssi;
	public int txPower;
	public long timestamp;
	public UuidValue uuid;
	
	public BeaconEvent(){
		accuracy = -1D;
	}
	
	/**
	 * Takes the timestamp from the caller, whereas fromAction and fromJson stamp the current time.
	 * rssi is filled from the beacon's txPower field.
	 */
	public BeaconEvent(Beacon beacon, long ts){
		accuracy = -1D;
		uuid = UuidValue.fromUuid(beacon.uuid);
		major = beacon.major;
		minor = beacon.minor;
		accuracy = beacon.accuracy;
		rssi = beacon.txPower;
		int code;
		if(beacon.proximity == app.beacon2.Beacon.Proximity.Immediate)
			code = 2;
		else
		if(beacon.proximity == app.beacon2.Beacon.Proximity.Near)
			code = 3;
		else
		if(beacon.proximity == app.beacon2.Beacon.Proximity.Far)
			code = 4;
		else
			code = 1;
		proximity = code;
		timestamp = ts;
		mugen = false;
	}
	
	/**
	 * masked keeps only the low 12 bits of the minor, e.g. 0x5ABC becomes 0xABC. BeaconActionTask
	 * passes true for kind-6 regions and for kind-3 regions that contain the major.
	 */
	public static BeaconEvent fromAction(Beacon beacon, boolean masked){
		if(beacon == null)
			return null;
		BeaconEvent event = new BeaconEvent();
		event.uuid = UuidValue.fromUuid(beacon.uuid);
		event.major = beacon.major;
		int minor = beacon.minor;
		if(masked)
			event.minor = minor & 0xfff; //4095
		else
			event.minor = minor;
		byte proximity;
		if(beacon.proximity == Beacon.Proximity.Immediate)
			proximity = 2;
		else
		if(beacon.proximity == Beacon.Proximity.Near)
			proximity = 3;
		else
		if(beacon.proximity == Beacon.Proximity.Far)
			proximity = 4;
		else
			proximity = 1; //Unknown
		event.proximity = proximity;
		event.accuracy = beacon.accuracy;
		event.rssi = beacon.txPower;
		event.timestamp = System.currentTimeMillis();
		return event;
	}
	
	public static final BeaconEvent fromJson(JSONObject json){
		// proximityUUID must hold a parseable UUID string, or UUID.fromString throws
		// IllegalArgumentException. A missing major or minor reads as 0.
		UUID uuid = UUID.fromString(json.optString("proximityUUID"));
		int major = json.optInt("major");
		int minor = json.optInt("minor");
		Beacon beacon = new Beacon(null, uuid, major, minor);
		// The seconds timestamp set by the constructor is overwritten with
		// System.currentTimeMillis below, so the result is in milliseconds, like fromAction's.
		BeaconEvent be = new BeaconEvent(beacon, (long)(new Timestamp().toSeconds()));
		int proximity = json.optInt("proximity");
		// unknown codes keep the proximity taken from the beacon
		int proximityCode = be.proximity;
		// JSON codes 0-3 shift up by one into this class's 1-4 codes, e.g. 2 becomes 3 (near).
		switch(proximity){
			default:
				break;
	
			case 0: // '\0'
				proximityCode = 1;
				break;
	
			case 1: // '\001'
				proximityCode = 2;
				break;
	
			case 2: // '\002'
				proximityCode = 3;
				break;
	
			case 3: // '\003'
				proximityCode = 4;
				break;
		}
		be.proximity = proximityCode;
		// optDouble keeps the fraction, so an accuracy of 1.7 is stored as 1.7.
		be.accuracy = json.optDouble("accuracy", 0D);
		be.rssi = json.optInt("rssi");
		be.timestamp = System.currentTimeMillis();
		return be;
	}
	
	/**
	 * Two events from the same beacon taken at different milliseconds are unequal, because
	 * timestamp is compared. uuid must be non-null here.
	 */
	public final boolean equals(Object obj){
		if(this == obj)
			return true;
		if(obj == null || BeaconEvent.class != obj.getClass())
			return false;
		BeaconEvent e;
		label0:
		{
			e = (BeaconEvent)obj;
			if(major != e.major)
				return false;
			if(minor != e.minor)
				return false;
			if(Double.compare(e.accuracy, accuracy) != 0)
				return false;
			if(rssi != e.rssi)
				return false;
			if(timestamp != e.timestamp)
				return false;
			if(!uuid.equals(e.uuid))
				return false;
			if(proximity == e.proximity)
				break label0;
			return false;
		}
		return true;
	}
	
	/**
	 * Hashes the same fields equals compares, folding the 64-bit accuracy bits and timestamp into
	 * 32 bits by XOR of their halves.
	 */
	public final int hashCode(){
		int prefix = (31 * (31 * uuid.hashCode() + major) + minor) * 31;
		long accuracyBits = Double.doubleToLongBits(accuracy);
		long ts = timestamp;
		int hash = ((EventTypeMapper.ordinal(proximity) + (prefix + (int)(accuracyBits ^ accuracyBits >>> 32)) * 31) * 31 + rssi) * 31;
		return hash + (int)(ts >>> 32 ^ ts);
	}
	
	public final String toString(){
		StringBuilder sb = new StringBuilder("MCLB(ts:");
		sb.append(timestamp);
		if(mugen)
			sb.append(",MUGEN");
		sb.append(",").append(uuid.toString()).append(",").append(major).append(",").append(minor).append(",").append(rssi).append(",")
		.append(IntFormatter.format(proximity)).append(")");
		return sb.toString();
	}
}
