/*
 * Identifies one action of one beacon by UUID, major, minor, beacon id, action id, action number
 * and a string key. Instances come from create, which validates the arguments. sameAs and equals
 * compare the same seven fields, and hashCode combines exactly those fields, so keys can serve in
 * hash-based collections.
 */
package app.beacon3;

public final class  BeaconActionKey{

	public String proximityUuid;
	public int major;
	public int minor;
	public int beaconId;
	public int actionId;
	public int actionNumber;
	public String key;

	public static BeaconActionKey create(String proximityUuid, int major, int minor, int beaconId, int actionId, int actionNumber, String key){
		// A null UUID or key is rejected up front because sameAs, equals and hashCode all
		// dereference both fields without a null check.
		if(proximityUuid == null || key == null)
			throw new IllegalArgumentException("myBeaconActionKeyWithProximityUUID: ILLEGAL PARAM.(nil)");
		// A major or minor of -1 is refused, as is any negative actionId. beaconId and
		// actionNumber are not range-checked, so -1 passes there.
		if(major == -1 || minor == -1 || actionId < 0)
		{
			throw new IllegalArgumentException("myBeaconActionKeyWithProximityUUID: ILLEGAL PARAM.(major,minor,actionID)");
		} else
		{
			BeaconActionKey beaconactionkey = new BeaconActionKey();
			beaconactionkey.proximityUuid = proximityUuid;
			beaconactionkey.major = major;
			beaconactionkey.minor = minor;
			beaconactionkey.beaconId = beaconId;
			beaconactionkey.actionId = actionId;
			beaconactionkey.actionNumber = actionNumber;
			beaconactionkey.key = key;
			return beaconactionkey;
		}
	}

	/**
	 * Gives the same answer as equals for two keys, but takes a typed argument and skips the
	 * runtime-class check. compareTo returning 0 means the two strings are equal.
	 */
	public final boolean sameAs(BeaconActionKey beaconactionkey){
		if(beaconactionkey == null)
			return false;
		if(major != beaconactionkey.major)
			return false;
		if(minor != beaconactionkey.minor)
			return false;
		if(beaconId != beaconactionkey.beaconId)
			return false;
		if(actionId != beaconactionkey.actionId)
			return false;
		if(actionNumber != beaconactionkey.actionNumber)
			return false;
		boolean sameUuid;
		if(proximityUuid.compareTo(beaconactionkey.proximityUuid) == 0)
			sameUuid = true;
		else
			sameUuid = false;
		if(sameUuid)
		{
			if(key.compareTo(beaconactionkey.key) == 0)
				return true;
			else
				return false;
		} else
		{
			return false;
		}
	}

	public final boolean equals(Object obj){
		if(this == obj)
			return true;
		if(obj == null || BeaconActionKey.class != obj.getClass())
			return false;
		BeaconActionKey beaconactionkey = (BeaconActionKey)obj;
		if(major != beaconactionkey.major)
			return false;
		if(minor != beaconactionkey.minor)
			return false;
		if(beaconId != beaconactionkey.beaconId)
			return false;
		if(actionId != beaconactionkey.actionId)
			return false;
		if(actionNumber != beaconactionkey.actionNumber)
			return false;
		if(proximityUuid.equals(beaconactionkey.proximityUuid))
			return key.equals(beaconactionkey.key);
		else
			return false;
	}

	/**
	 * A 31-multiplier chain over the same fields equals compares, so equal keys always hash equal.
	 * Integer overflow simply wraps.
	 */
	public final int hashCode(){
		int i = (31 * (31 * (31 * (31 * (31 * proximityUuid.hashCode() + major) + minor) + beaconId) + actionId) + actionNumber) * 31;
		return key.hashCode() + i;
	}

	public final String toString(){
		return (new StringBuffer("(MBAK: bi:")).append(beaconId).append(", ai:").append(actionId).append(" an:").append(actionNumber).append(", (").append(major).append(",").append(minor).append(") [").append(key).append("])").toString();
	}

}
