/*
 * Integer set seeded with the major value of one BeaconInfo.
 */
package app.bridge;

import java.util.HashSet;

public class ServiceIdSet extends HashSet<Integer> {
    public ServiceIdSet(ScenarioManager2.BeaconInfo sv) {
        this.add(sv.major);
    }
}
