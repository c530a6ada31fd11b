/*
 * Runs a reconnect sequence for a PairingSession while holding that session's lock. When scanning
 * is on and the session status is 0, it waits up to about three seconds for the session to go
 * idle. It sends a disconnect unless the session went idle, clears isSecure and posts a new state.
 * It then sets up the handshake channel (2) and key channel (3) from the cached version and data,
 * and restarts service discovery, reporting a failure to the worker and detaching it. Any
 * Throwable ends the thread without being reported.
 */
package app.ble;

import android.util.SparseArray;

import app.beacon.ScanSession;
import app.core.AppContainer;

public final class RetryThread extends Thread {
    public final PairingSession connection;

    public RetryThread(PairingSession owner) {
        this.connection = owner;
    }

    @Override // java.lang.Thread
    public void run() {
        try {
            PairingSession pairingSession = this.connection;
            synchronized (pairingSession) {
                boolean safe;
                AppContainer.getInstance();
                boolean enabled = ((ScanSession) AppContainer.instance.resolve(this.connection.context)).isScanning();
                if (enabled && this.connection.getStatus() == 0) {
                    // wait up to 30 x 100 ms for the session to go idle
                    int i = 0;
                    while (!this.connection.isIdle() && i < 30) {
                        try {
                            // An interrupt neither counts toward the 30 tries nor ends the wait.
                            sleep(100L);
                            i++;
                        } catch (InterruptedException e) {
                        }
                    }
                    // After waiting, a disconnect is sent only if the session is still not idle;
                    // the else branch always sends one.
                    safe = !this.connection.isIdle();
                } else {
                    safe = true;
                }
                if (safe) {
                    PairingSession.sendDisconnect(this.connection);
                }
                // Marks the link insecure and publishes that state before the handshake is
                // reconfigured.
                this.connection.isSecure = false;
                this.connection.postState(new ObjectFragment(this.connection));
                ScanDataCache versionData = this.connection.extraData;
                int version;
                synchronized (versionData) {
                    version = versionData.version;
                }
                // Version 0 selects the default steps with the handshake paused; any other version
                // builds an AesTask from the cached version and data and leaves the handshake
                // running.
                if (version == 0) {
                    ChallengeHandshake challengeHandshake = (ChallengeHandshake) PairingSession.getChannel(this.connection, 2);
                    challengeHandshake.paused = true;
                    challengeHandshake.steps = challengeHandshake.defaultSteps;
                    KeyManager kmh = (KeyManager) PairingSession.getChannel(this.connection, 3);
                    // In both branches the key manager's keyState points to the same handshake
                    // channel object.
                    kmh.keyState = (ChallengeHandshake) PairingSession.getChannel(this.connection, 2);
                } else {
                    KeyManager kmh2 = (KeyManager) PairingSession.getChannel(this.connection, 3);
                    ScanDataCache keyVersionData = this.connection.extraData;
                    int keyVersion;
                    synchronized (keyVersionData) {
                        keyVersion = keyVersionData.version;
                    }
                    ScanDataCache keyData = this.connection.extraData;
                    byte[] data;
                    synchronized (keyData) {
                        data = keyData.data;
                    }
                    KeyManager.AesTask lock = kmh2.new AesTask(keyVersion, data);
                    ChallengeHandshake challengeHandshake2 = (ChallengeHandshake) PairingSession.getChannel(this.connection, 2);
                    challengeHandshake2.paused = false;
                    challengeHandshake2.steps = lock;
                    KeyManager kmh3 = (KeyManager) PairingSession.getChannel(this.connection, 3);
                    kmh3.keyState = (ChallengeHandshake) PairingSession.getChannel(this.connection, 2);
                }
                // status stays 0 only when a GATT handle exists and discoverServices accepts the
                // request; the service table is reset before discovery starts.
                int status = 0;
                CommWorker w = this.connection.worker;
                if (w.gatt == null) {
                    status = -1;
                } else {
                    w.services = new SparseArray<>();
                    if (!w.gatt.discoverServices()) {
                        status = -1;
                    }
                }
                // On failure the worker receives the status along with the session's retry count
                // and timeout, and is then detached from the session.
                if (status != 0 && this.connection.worker != null) {
                    this.connection.worker.onFailed(status, this.connection.retryCount, this.connection.retryTimeout);
                    this.connection.worker = null;
                }
            }
        } catch (Throwable th) {
        }
    }
}
