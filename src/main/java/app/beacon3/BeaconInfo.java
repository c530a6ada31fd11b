/*
 * Holds one beacon's configuration (id, UUID, major, minor, focus and mugen flags, anIndex).
 * BeaconActionTask reads it through a child region's settings, and toString prints it compactly
 * for debugging.
 */
package app.beacon3;

public final class BeaconInfo{

    public int beaconId;
    public int anIndex;
    public String proximityUuid;
    public int major;
    public int minor;
    public boolean focus;
    public boolean mugen;
    
    public final String toString(){
    	StringBuilder sb = new StringBuilder("MB(beaconId:");
    	sb.append(beaconId);
    	sb.append(",");
    	sb.append("(");
    	sb.append(proximityUuid);
    	sb.append(":");
    	sb.append(major);
    	sb.append(",");
    	sb.append(minor);
    	sb.append(")");
    	if(focus)
    		sb.append(",FOCUS");
    	if(mugen)
    		sb.append(",MUGEN");
    	sb.append(",");
    	sb.append("anIdx:");
    	sb.append(anIndex);
    	sb.append(")");
    	return sb.toString();
    }
}
