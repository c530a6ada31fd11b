package device.scan;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;

import jp.co.belsabex.hubea.devkit.HDKDeviceManager;

import app.bridge.AppConfig;
import app.bridge.AppLifecycleManager;

import app.beacon3.BeaconManager;
import app.beacon3.BeaconRegion;
import app.beacon3.BeaconScanner;

import app.geo.NotificationCenter;

public final class ScanController {

  public static KeepAliveThread keepAliveThread;
  public static ScanController instance = null;

  public final PowerManager.WakeLock wakeLock;
  public final HandlerThread handlerThread;

  public boolean wakeLockHeld = false;
  public int scanState = -1;
  public boolean scanWasActive = false;


  /**
   * Handlers are passed by name as strings, so renaming a private handler below needs the matching
   * string here changed too.
   */
  public ScanController(Context context) {
    // Obtain a wakelock and a new handler thread
    PowerManager powerManager =
        ((PowerManager) context.getSystemService(Context.POWER_SERVICE));
    wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
        "com.example.bel.device.devicescancontroller");
    handlerThread = new HandlerThread("com.example.bel.device.devicescancontroller");
    handlerThread.start();

    // Hook the relevant notifications
    NotificationCenter it = NotificationCenter.defaultCenter;
    it.addObserver(this,
        "onUIApplicationDidEnterBackgroundNotification",
        "UIApplicationDidEnterBackgroundNotification");
    it.addObserver(this,
        "onUIApplicationWillEnterForegroundNotification",
        "UIApplicationWillEnterForegroundNotification");
    it.addObserver(this,
        "onStatusChangedNotification",
        "jp.co.belsabex.hubea.device.status");
    it.addObserver(this,
        "onHubeaServiceReadyNotification",
        "jp.co.belsabex.hubea.service.ready");
    // The notification is posted once; a controller built after it starts the loop here.
    if (AppLifecycleManager.getInstance().serviceReady) onHubeaServiceReadyNotification(null, null);
  }


  private void onUIApplicationDidEnterBackgroundNotification(Object value, Object userInfo) {
  }

  private void onUIApplicationWillEnterForegroundNotification(Object value, Object userInfo) {
  }

  /**
   * The static field keeps one keep-alive loop per process, shared by every ScanController.
   */
  private void onHubeaServiceReadyNotification(Object value, Object userInfo) {

    // Start the keepalive loop thread
    if (keepAliveThread == null) {
      (keepAliveThread = new KeepAliveThread()).start();
    }
  }

  private void onStatusChangedNotification(Object status, Object userInfo) {
    // Status must be an Integer or null; only 2 is acted on, and every other value is ignored.
    if (status != null && (Integer) status == 2) {

      if (HDKDeviceManager.bluetoothEnabled) {
        // ===== BLUETOOTH ON ==========================

        // Record the "on" state (12), stop the BLE scan and reinitialize the scanner.
        scanState = 12;
        BleScanner scanner = BleScanner.getInstance();
        Context context = AppConfig.context;
        // The scan is stopped before init replaces the adapter and LeScanService.
        scanner.stopScan();
        // forceInit true re-reads the adapter even if one is set; throws RuntimeException when
        // Bluetooth is unavailable.
        scanner.init(context, true);

        // If we were scanning, start scanning again
        if (scanWasActive) {
          BleScanner.getInstance().startScan();
          // Cleared so later "on" transitions only restart a scan that was running at the last
          // "off".
          scanWasActive = false;
        }

        // Reregister listeners
        new Handler(handlerThread.getLooper()).post(new ListenerNotifier());

      } else {
        // ===== BLUETOOTH OFF =========================

        // Record the "off" state (10).
        scanState = 10;

        // Remember whether we were scanning; if so, stop scanning.
        BleScanner scanner = BleScanner.getInstance();
        boolean active;
        // Read under the scanner monitor, the same lock startScan holds.
        synchronized (scanner) {
          active = scanner.scanActive;
        }
        scanWasActive = active;
        if (active) {
          BleScanner stopping = BleScanner.getInstance();
          synchronized (stopping) {
            // Set before checking sessions; startScan clears it. With sessions open, the stop is
            // only deferred.
            stopping.stopDeferred = true;
            if (stopping.sessions.size() == 0) {
              try {
                // A failure reporting to BeaconManager is swallowed so stopScan still runs.
                BeaconManager.getInstance().service.pause();
              } catch (Throwable ignored) {
              }
              stopping.stopScan();
            }
          }
        }
      }
    }
  }

  // ---------------------------------------------------------------------------------------------

  public final class ListenerNotifier implements Runnable {

    /**
     * Runs on handlerThread, not on the thread that delivered the notification.
     */
    @Override public final void run() {

      // Re-register listeners on the BeaconScanner
      BeaconScanner scanner = BeaconScanner.getInstance();
      synchronized (scanner) {

        for (BeaconRegion beaconRegion : scanner.devices) {

          // Re-register measuring listener
          if (beaconRegion.measuring) {
            synchronized (beaconRegion) {
              // Checked again under the region monitor so a region stopped meanwhile is not
              // re-registered.
              if (beaconRegion.measuring) {
                BeaconScanner.getInstance().scanner.registerMeasuring(beaconRegion.identity);
              }
            }
          }

          // Re-register running listener
          if (beaconRegion.running) {
            synchronized (beaconRegion) {
              if (beaconRegion.running) {
                BeaconScanner.getInstance().scanner.registerRunning(beaconRegion.identity);
              }
            }
          }
        }
      }
    }
  }

  // ---------------------------------------------------------------------------------------------

  /**
   * Worker thread that repeatedly runs the following steps.
   * <p>
   * <ol>
   * <li>Acquires the wake lock.
   * <li>Pokes the scanner unless Bluetooth is off.
   * <li>Sleeps for 4 seconds.
   * <li>Sleeps for 2 more seconds, poking the scanner if interrupted.
   * </ol>
   * <p>
   * If the loop ends with an error, the wake lock is released.
   */
  public final class KeepAliveThread extends Thread {

    /**
     * One cycle is 4000 + 2000 = 6000 ms, plus the time startScan takes.
     */
    public final long sleepMillis = 4000L;
    public final long pollMillis = 2000L;

    public KeepAliveThread() {
      setName("InfiniteLoop");
    }

    @Override public final void run() {

      try {

        // The loop has no normal exit; only a Throwable ends it, and the wake lock is released
        // then.
        while (true) {
          // Step 1 - Acquire the wakelock.
          synchronized (ScanController.this) {
            // Done under the ScanController monitor so the release below sees a matching
            // wakeLockHeld.
            wakeLock.acquire();
            wakeLockHeld = true;
          }

          // Step 2 - Poke the scanner unless Bluetooth is off.
          if (scanState != 10) {
            BleScanner.getInstance().startScan();
          }

          // Step 3 - Sleep for a while.
          try {
            // An interrupt here only cuts the sleep short.
            Thread.sleep(sleepMillis);
          } catch (InterruptedException ignored) {
          }
          int state = scanState;

          // Step 4 - Pause.
          try {
            Thread.sleep(pollMillis);
          } catch (InterruptedException ignored) {
            // An interrupt during this pause triggers an extra startScan at once.
            BleScanner.getInstance().startScan();
          }

          // Step 5 - Release the wakelock until the next cycle.
          synchronized (ScanController.this) {
            if (wakeLockHeld) {
              wakeLock.release();
              wakeLockHeld = false;
            }
          }
        }

      } catch (Throwable e) {
        // Release the wake lock.
        synchronized (ScanController.this) {
          if (wakeLockHeld) {
            wakeLock.release();
            wakeLockHeld = false;
          }
        }
      }
    }
  }
}
