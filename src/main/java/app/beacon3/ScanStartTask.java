package app.beacon3;

import app.bridge.AppConfig;
import app.beacon4.BeaconServiceProvider;
import app.runtime.BleCallback;

/**
* Task that starts the scan for the owning region
*/
public final class ScanStartTask implements Runnable {

    public final BeaconRegion owner;

    public ScanStartTask(BeaconRegion regionHandler) {
        this.owner = regionHandler;
    }

    @Override
    public void run() {
        // Runs under the region's lock, the same one ScanStopTask takes, so start and stop never
        // interleave.
        synchronized (this.owner) {
            final BeaconRegion My = this.owner;
            // remove validator state
            BeaconValidator.getInstance().removeStateByUuid(My.identity.identifier);
            // load rules & entries
            My.loadRules();
            // check rules switch
            int count = 0;
            for (BeaconAction rule : My.rules) {
                if (rule.validationRequired) {
                    count += 1;
                }
            }
            // Validation is enabled when at least one loaded rule requires it.
            My.validationEnabled = (count > 0);

            // Launch native ranging in case of need.
            if (!My.cloudMode) {
                // Cloud-mode regions skip the scanner and native ranging entirely.
                BeaconScanner.getInstance().scanner.addRegion(My.identity);
                My.measuring = true;
                // A non-negative appNumber selects native ranging.
                final boolean isNative = (My.appNumber >= 0);
                if (isNative) {
                    My.callback = (BleCallback) BeaconServiceProvider.getInstance().getService(AppConfig.context);
                    My.currentRule = null;
                    // currentRule becomes the first rule with an extraTag; CacheUpdateTask checks
                    // it later.
                    if (My.appNumber >= 0) {
                        for (BeaconAction rule : My.rules) {
                            if (rule.extraTag != null) {
                                My.currentRule = rule;
                                break;
                            }
                        }
                    }
                    // With such a rule, custom ranging is used; otherwise plain ranging by UUID.
                    if (My.currentRule != null) {
                        // user has specific callback
                        My.callback.startRegionRanging(My.identity, My.appNumber, My, My);
                    } else {
                        // general purpose
                        My.callback.startRanging(My.identity.uuid, My.appNumber, My);
                    }

                }
            }
        }
    }
}
