/*
 * A HashSet of integers that starts out holding the major value of one BeaconInfo.
 */
package app.bridge;

import java.util.HashSet;

public final class ItemIdSet extends HashSet<Integer> {

	public ItemIdSet(ScenarioManager2.BeaconInfo info) {
		super();
		this.add(info.major);
	}
}
