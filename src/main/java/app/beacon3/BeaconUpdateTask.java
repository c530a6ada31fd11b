/*
 * Runs once per received beacon frame to decide whether that beacon should be reported as inside
 * its owning region. It builds a key from the frame's unique id and the region's fields, then
 * checks the region's session map. If there is no session for the key, or the last one is over a
 * second old, it records the current time and posts a report with a copy of the region's entries
 * to the region's handler.
 */
package app.beacon3;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import app.beacon2.Beacon;
import app.beacon4.BeaconFrame;
import app.geo.Timestamp;

public final class BeaconUpdateTask implements Runnable {

	public final BeaconRegion owner;
	public final BeaconFrame frame;

	public BeaconUpdateTask(BeaconRegion regionHandler, BeaconFrame beaconFrame) {
		this.owner = regionHandler;
		this.frame = beaconFrame;
	}

	@Override
	public void run() {
		final BeaconAction.BeaconTarget actionParams = new BeaconAction.BeaconTarget(BeaconAction.Kind.NORMAL, null);
		actionParams.actions = this.owner.copyEntries();

		final BeaconRegion My = this.owner;
		final long compId = this.frame.uniqueId;
		// Bits 16 to 31 of the frame id become major and the low 16 bits become minor; e.g.
		// 0x00010002 gives major 1, minor 2.
		final BeaconRegionKey rangingKey = new BeaconRegionKey((int) ((compId >> 16) & 0xffff), (int) (compId & 0xffff),
			My.groupId, My.identity.uuid.toString().toUpperCase(), My.identity.identifier);

		// figure out exit policy for the beacon with ranging key & notify user
		ConcurrentHashMap<BeaconRegionKey, Timestamp> sessions = My.sessions;
		Timestamp lastSession = sessions.get(rangingKey);
		// Elapsed time is negated in seconds: a session from 1500 ms ago gives -1.5, which is
		// below -1.0, so the beacon is reported again; one from 500 ms ago gives -0.5 and is
		// skipped.
		if (lastSession == null ||
				((double) (lastSession.millis - System.currentTimeMillis()) / 1000.0) < -1.0) {
			sessions.put(rangingKey, new Timestamp());
			// report the beacon as inside the region
			final UUID uuid = UUID.fromString(My.identity.uuid.toString().toUpperCase());
			final List<Beacon> beacons = Arrays.asList(new Beacon(uuid, rangingKey.major, rangingKey.minor, Beacon.Proximity.Immediate));
			final BeaconScanner scanner = BeaconScanner.getInstance();
			My.handler.post(() -> scanner.reportBeaconsInsideRegion(beacons, My, actionParams));
		}
	}
}
