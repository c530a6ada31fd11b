/*
 * Plain holder for one beacon announcement: sID, major and minor, a mugen flag and a proximity
 * timestamp, with a readable toString that needs proximityInfo set.
 */
package app.beacon3;

import app.geo.Timestamp;

public final class BeaconAnnounce
{
    @Override
    public final String toString() {
        return "MyBeaconAnnounce(sID:" + this.sId + ", (" + this.major + ", " + this.minor + ") " + (this.mugen ? "mugen" : "") + " " + this.proximityInfo.format() + ")";
    }

	public int sId;
	public boolean mugen;
	public int major;
	public int minor;
	public Timestamp proximityInfo;
}
