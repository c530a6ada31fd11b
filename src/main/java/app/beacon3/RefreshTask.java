package app.beacon3;

public final class RefreshTask implements Runnable{

	public final BeaconScanner manager;
	public final BeaconRegion region;
	
	public RefreshTask(BeaconScanner m, BeaconRegion r){
		manager = m;
		region = r;
	}
	
	/**
	 * Monitoring is stopped only when the region is no longer marked running.
	 */
	public final void run(){
		if(!region.running)
			region.stopMonitoring();
		String identifier = region.identity.identifier;
	}
}
