/*
 * Raw Comparator used by getPreferredSettingId. It casts both arguments to ScenarioSetting, and
 * equal start seconds return 0 so that sorting keeps their list order.
 */
package app.bridge;

import java.util.Comparator;

// Orders settings by start date, newest first.
public final class StartDateComparator implements Comparator {
	@Override
	public final int compare(Object a1, Object a2) {
		long s1 = (long) ((ScenarioManager2.ScenarioSetting) a1).startDate.toSeconds();
		long s2 = (long) ((ScenarioManager2.ScenarioSetting) a2).startDate.toSeconds();
		if(s1>s2) return -1;
		if(s1<s2) return 1;
		return 0;
	}
}
