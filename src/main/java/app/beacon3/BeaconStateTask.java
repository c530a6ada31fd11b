/*
 * Reacts to a region state change selected by mode. Every mode first drops the scanner's cached
 * notifications for the region's group. Mode 4 stops the region's ranging and resumes suspended
 * monitoring, and modes 5 and 6 only dispatch a region exit. Mode 3 stops the anchor device's
 * scan, then, like any other mode, stops monitoring, dispatches the exit and clears pending
 * entries.
 */
package app.beacon3;

import java.util.Iterator;

import jp.co.belsabex.hubea.ioskit.UIApplication;

public final class BeaconStateTask implements Runnable{

	public final BeaconScanner manager;
	public final BeaconRegion region;
	public final int mode;
	public final BeaconAction.BeaconTarget type;
	
	public BeaconStateTask(BeaconScanner m, BeaconRegion r, int mode_, BeaconAction.BeaconTarget t){
		manager = m;
		region = r;
		mode = mode_;
		type = t;
	}

	public final void run(){
		int i = region.groupId;
		synchronized(manager.notifications){
			// Keys are matched with the colon included, so group 7 clears "7:" entries but leaves
			// "70:" ones.
			String key = String.format("%d:", Integer.valueOf(i));
			Iterator iterator = manager.notifications.keySet().iterator();
			while(iterator.hasNext()){
				String entryKey = (String)iterator.next();
				if(entryKey.startsWith(key))
					manager.notifications.remove(entryKey);
			}
		}
		if(mode == 3){
			String identifier = region.identity.identifier;
			BeaconRegion current = manager.currentDevice;
			if(current != null && current.measuring)
				current.handler.post(new ScanStopTask(current));
		} else {
			if(mode == 4){
				String identifier = region.identity.identifier;
				if(region.measuring)
					region.handler.post(new ScanStopTask(region));
				// Reverses BeaconActionTask's suspension: manager.active returns to true, and
				// monitoring resumes under the region lock only if the region is still running,
				// non-cloud and suspended.
				if(region.suspended){
					manager.active = true;
					synchronized(region){
						if(!region.cloudMode && region.running && region.suspended){
							BeaconScanner.getInstance().scanner.resume(region.identity);
							region.suspended = false;
						}
					}
				} else {
					manager.active = false;
				}
				return;
			}
			if(mode == 5 || mode == 6){
				String identifier = region.identity.identifier;
				UIApplication.getInstance();
				int k1 = UIApplication.getDeviceType();
				BeaconActionManager beaconActionManager = BeaconActionManager.getInstance();
				beaconActionManager.dispatchRegionExit(region, k1, type);
				return;
			}
		}
		// Reached by mode 3 and by every mode except 4, 5 and 6, and tears the region down fully.
		if(region.running)
			region.stopMonitoring();
		region.getClass();
		final int apnso = UIApplication.getDeviceType();
		BeaconActionManager beaconActionManager = BeaconActionManager.getInstance();
		beaconActionManager.dispatchRegionExit(region, apnso, type);
		BeaconRegion beaconRegion = region;
		// The region lock and the list's own lock are both held while the pending entries are
		// cleared.
		synchronized(beaconRegion){
			synchronized(beaconRegion.pendingEntries){
				beaconRegion.pendingEntries.clear();
			}
		}
	}
}
