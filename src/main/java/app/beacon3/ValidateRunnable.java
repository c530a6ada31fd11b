/*
 * Validates one queued request end to end. It reads the cached state for the request's action key,
 * may reinitialize and reload BeaconManager, then calls validateBeacon, optionally time-syncs
 * through checkRegion or runs execCram, and finally stores the resulting state and removes the
 * head of validateQueue. Only a cached GENUINE_TC with a stored token skips the server call.
 */
package app.beacon3;

import java.util.concurrent.locks.ReentrantLock;

import jp.co.belsabex.hubea.ioskit.UIApplication;

public final class ValidateRunnable implements Runnable {
	public final BeaconValidator validator;
	public final BeaconValidator.ValidateRequest request;

    public ValidateRunnable(BeaconValidator validator, BeaconValidator.ValidateRequest request) {
        this.validator = validator;
        this.request = request;
    }

    @Override
    public void run() {
        // needValidate only gates the BeaconManager reinitialization below; validateBeacon runs
        // whenever the method gets that far.
        boolean needValidate = true;
        String token = null;
        boolean needTimeSync = false;
        boolean needCram = false;
        BeaconValidator.ValidateState resultState = BeaconValidator.ValidateState.UNDEFINED;

        try {
            // 既に判定済みか？
            BeaconValidator.ValidateState state = this.validator.getState(this.request.beacon);

            // Example: a cached NEED_CRAM sets needCram, so once validateBeacon returns a device
            // execCram runs and, if it passes, GENUINE_CRAM is stored; if validateBeacon returns
            // null, the finally block stores UNDEFINED instead.
            if (state != BeaconValidator.ValidateState.UNDEFINED) {
                needValidate = false;
                if (state == BeaconValidator.ValidateState.GENUINE_CRAM) {
                    needCram = false;
                } else if (state == BeaconValidator.ValidateState.GENUINE_TC) {
                    needCram = false;
                    token = this.validator.getToken(this.request.beacon, false);
                    if (token == null) {
                        needValidate = true;
                    } else {
                        // トークンがあれば判定をやり直さない
                        resultState = state;
                        // The finally block still runs on this return, writing GENUINE_TC back and
                        // removing the queue head.
                        return;
                    }
                } else if (state == BeaconValidator.ValidateState.NEED_CRAM) {
                    needValidate = false;
                    needCram = true;
                } else if (state == BeaconValidator.ValidateState.NEED_TC_SYNC) {
                    needValidate = false;
                    needTimeSync = true;
                }
            }
            // Only device type 3 takes this step, and the validating flag keeps an overlapping run
            // from repeating it; the flag is cleared in finally even if initialize or reload
            // throws.
            if (needValidate && (UIApplication.getDeviceType() == 3) && !this.validator.validating) {
                // BeaconManagerを初期化し、3秒待ってから再読込する
                this.validator.validating = true;
                try {
                    BeaconManager beaconManager = BeaconManager.getInstance();
                    ReentrantLock lock = beaconManager.lock;
                    // Each BeaconManager call is made under that manager's lock, which is released
                    // before the sleep so other code can use the manager meanwhile.
                    lock.lock();
                    try {
                        beaconManager.initialize();
                    }
                    finally {
                        lock.unlock();
                    }
                    try {
                        Thread.sleep(3000);
                    }
                    catch (InterruptedException e) {
                    }
                    BeaconManager beaconManager2 = BeaconManager.getInstance();
                    ReentrantLock lock2 = beaconManager2.lock;
                    lock2.lock();
                    try {
                        beaconManager2.reload();
                    }
                    finally {
                        lock2.unlock();
                    }
                }
                catch (Throwable e) {
                }
                finally {
                    this.validator.validating = false;
                }
            }

            // ProximityとActionIDで判定
            String[] wkToken = new String[1];
            BeaconDevice beaconInfo = BeaconValidator.validateBeacon(this.validator, this.request, wkToken);

            if (beaconInfo != null) {
                if (beaconInfo.isTimeCounter) {
                    // For a time-counter device, a cached or reported sync need runs checkRegion
                    // with the server's tokenId and tokenPassword: true gives GENUINE_TC, while
                    // false or an exception leaves resultState unchanged.
                    if (needTimeSync || (beaconInfo.legitimateness == BeaconValidator.ValidateState.NEED_TC_SYNC)) {
                        boolean didSyncClock = false;
                        try {
                            long startTime = System.nanoTime();
                            BeaconManager beaconManager2 = BeaconManager.getInstance();
                            if (beaconManager2.checkRegion(beaconInfo.zeDevice, beaconInfo.tokenId, beaconInfo.tokenPassword)) {
                                beaconInfo.legitimateness = BeaconValidator.ValidateState.GENUINE_TC;
                                didSyncClock = true;
                                long elapsedMs = (System.nanoTime() - startTime) / 1000000L;
                            } else {
                                beaconInfo.legitimateness = BeaconValidator.ValidateState.UNDEFINED;
                                didSyncClock = false;
                                long elapsedMs = (System.nanoTime() - startTime) / 1000000L;
                            }
                        } catch (Throwable e) {
                        }
                        if (didSyncClock) {
                            resultState = BeaconValidator.ValidateState.GENUINE_TC;
                            beaconInfo.legitimateness = resultState;
                        }
                    }
                    else {
                        // Without a sync need, a time-counter device is marked GENUINE_TC whatever
                        // legitimateness findMatchedBeacon set.
                        resultState = BeaconValidator.ValidateState.GENUINE_TC;
                        beaconInfo.legitimateness = resultState;
                    }
                }
                if (token != null) {
                    BeaconValidator beaconValidator = this.validator;
                    BeaconActionKey beaconKey = this.request.beacon;
                    synchronized (beaconValidator.tokenMap) {
                        if ((token != null) && (beaconKey != null)) {
                            beaconValidator.tokenMap.put(beaconKey, token);
                        }
                    }
                }
                // CRAM runs for a cached NEED_CRAM or for a server OK on a device that is not a
                // time counter; only a passing check changes resultState.
                if (needCram || (beaconInfo.legitimateness == BeaconValidator.ValidateState.NEED_CRAM)) {
                	if (BeaconValidator.execCram(this.validator, beaconInfo)) {
                        resultState = BeaconValidator.ValidateState.GENUINE_CRAM;
                    }
                }
            }
        } finally {
            // resultState is stored even when it is UNDEFINED, so a cached NEED_TC_SYNC whose sync
            // fails becomes UNDEFINED; the head of validateQueue is removed once per run,
            // whichever path ended it.
            this.validator.setState(resultState, this.request.beacon);
            String tmpToken = (token != null) ? token.substring(0, 8) : "---";
            resultState.name();
            BeaconActionKey beaconKey = this.request.beacon;

            synchronized (this.validator.validateQueue) {
                if (this.validator.validateQueue.size() > 0) {
                    this.validator.validateQueue.remove(0);
                }
            }
        }
    }
}
