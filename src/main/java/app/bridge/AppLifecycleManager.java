/*
 * Starts and stops the shared BeaconManager as the app moves between foreground and background,
 * and tells registered listeners about starts, pauses and throttled updates. Starting waits for
 * the service-ready notification: until it arrives, start requests only set pendingStart, and
 * onHubeaServiceReadyNotification performs the deferred start. The foreground and background
 * observers are registered by the first setMode call. Each call into BeaconManager holds its lock,
 * which is released before listeners are called.
 */
package app.bridge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import app.beacon3.BeaconDevice;
import app.beacon3.BeaconManager;
import app.geo.NotificationCenter;
import app.geo.Timestamp;
import jp.co.belsabex.hubea.ioskit.UIApplication;

public final class AppLifecycleManager {

    /**
     * Copied into BeaconManager.mode on each start unless negative; setMode compares against it to
     * skip repeated requests.
     */
    public int mode;
    public boolean initialized;
    public Timestamp lastUpdate;
    public final List<Listener> listeners = Collections.synchronizedList(new ArrayList<>());
    public boolean serviceReady = false;
    /**
     * Starts true, so the first service-ready notification starts beacons even if setMode was
     * never called, using mode 0.
     */
    public boolean pendingStart = true;
    public boolean disabled;
    public static AppLifecycleManager instance;

    public interface Listener {
        void onCommit();

        void onPause();

        void onUpdate(String s1, String s2);
    }

    public static AppLifecycleManager getInstance() {
        if (AppLifecycleManager.instance == null)
            AppLifecycleManager.instance = new AppLifecycleManager();
        return AppLifecycleManager.instance;
    }

    public AppLifecycleManager() {
        NotificationCenter.defaultCenter.addObserver(this, "onHubeaServiceReadyNotification", "jp.co.belsabex.hubea.service.ready");
    }

    /**
     * Registered in setMode for the foreground notification; starts now if the service is ready,
     * otherwise defers the start.
     */
    private void onApplicationDidBecomeActiveNotification(Object o1, Object o2) {
        if(this.serviceReady) {
            this.start();
        }
        else {
            this.pendingStart = true;
        }
    }

    private void onApplicationWillResignActiveNotification(Object o1, Object o2) {
        // Clearing pendingStart first keeps a service-ready notification that arrives while in the
        // background from restarting beacons.
        this.pendingStart = false;
        BeaconManager manager = BeaconManager.getInstance();
        ReentrantLock lock = manager.lock;
        lock.lock();
        try {
            manager.stop();
        }
        catch(Throwable err) {
            // The unlock here plus the one after the try release the lock exactly once on both
            // paths, like a finally block.
            lock.unlock();
            throw err;
        }
        lock.unlock();
        Iterator<Listener> iter = this.listeners.iterator();

        while(iter.hasNext()) {
            iter.next().onPause();
        }
    }

    public final void start() {
        if(!this.disabled) {
            BeaconManager mgr = BeaconManager.getInstance();
            int currentMode = this.mode;
            ReentrantLock lock = mgr.lock;
            lock.lock();
            try {
                if (currentMode >= 0) BeaconManager.mode = currentMode;
                mgr.start();
            }
            catch(Throwable err) {
                lock.unlock();
                throw err;
            }
            lock.unlock();
            Iterator<Listener> iter = this.listeners.iterator();
            while(iter.hasNext()) {
                iter.next().onCommit();
            }
        }
    }

    public final void setMode(int state) {
            // First call only: registers the lifecycle observers; initialized is set below, so
            // this branch never runs again.
            if(!this.initialized) {
                NotificationCenter center = NotificationCenter.defaultCenter;
                center.addObserver(this, "onApplicationDidBecomeActiveNotification", "UIApplicationWillEnterForegroundNotification");
                center.addObserver(this, "onApplicationWillResignActiveNotification", "UIApplicationDidEnterBackgroundNotification");
            }
            else if(this.mode == state) {
                return;
            }
            else {
                // a mode change drops the devices whose state is 5
                BeaconManager beacons = BeaconManager.getInstance();
                Map<String, BeaconDevice> deviceMap = beacons.beacons;
                synchronized(deviceMap) {
                    Iterator it = beacons.beacons.entrySet().iterator();
                    while(it.hasNext()) {
                        Object next = it.next();
                        if(((BeaconDevice)((Map.Entry)next).getValue()).devState == 5) {
                            String uuid = ((String)((Map.Entry)next).getKey());
                            beacons.beacons.remove(uuid);
                        }
                    }
                }

            }

        this.mode = state;
        this.initialized = true;
        // A mode change restarts beacons at once when the service is ready; otherwise it is
        // remembered for onHubeaServiceReadyNotification.
        if(this.serviceReady) {
            this.start();
        }
        else {
            this.pendingStart = true;
        }
    }

    public final void dispatchUpdate(String id, String first, String second, boolean notify) {
        int appState = UIApplication.getDeviceType();
        // Any device type other than 1 stops scanning instead of dispatching.
        if(appState != 1) {
            BeaconManager manager = BeaconManager.getInstance();
            ReentrantLock lock = manager.lock;
            lock.lock();
            try {
                manager.stop();
            }
            catch(Throwable err) {
                lock.unlock();
                throw err;
            }
            lock.unlock();
        }
        else {
            int later = 1;
            Timestamp now = new Timestamp();
            if (notify) {
                Timestamp lastSeen = BeaconManager.getInstance().getState(id);
                // Proceeds when the manager has no timestamp for id or now compares to it as 1.
                if (lastSeen == null || now.compare(lastSeen) == later) {
                    if (this.lastUpdate == null) {
                        // An absent last update becomes the epoch, so the first qualifying call
                        // passes the one-second check.
                        this.lastUpdate = Timestamp.fromSeconds(0d);
                    }
                    // listeners are notified at most once per second
                    if (((double)(now.millis - this.lastUpdate.millis) / 1000d >= 1d ? 1 : 0) != 0) {
                        this.lastUpdate = now;
                        Iterator<Listener> iter = this.listeners.iterator();
                        while (iter.hasNext()) {
                            Listener listener = iter.next();
                            try {
                                listener.onUpdate(first, second);
                            } catch (Throwable err) {
                                // A listener's exception is swallowed so the remaining listeners
                                // still get the update.
                                err.toString();
                            }
                        }
                    }
                }
            }
        }

    }

    public void onHubeaServiceReadyNotification(Object o1, Object o2) {
        this.serviceReady = true;
        // serviceReady stays true afterwards, so later start requests call start directly;
        // clearing pendingStart first makes each deferred request start only once.
        if(this.pendingStart) {
            this.pendingStart = false;
            this.start();
        }
    }
}
