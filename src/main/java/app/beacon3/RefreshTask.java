package app.beacon3;

public final class RefreshTask implements Runnable{

	public final BeaconScanner manager;
	public final BeaconRegion region;
	
	public RefreshTask(BeaconScanner m, BeaconRegion r){
		manager = m;
		region = r;
	}
	
	/**
	 * Ranging is started only when the region is not marked running yet.
	 */
	public final void run(){
		if(!region.running)
			region.startMonitoring();
		String identifier = region.identity.identifier;
	}
}
