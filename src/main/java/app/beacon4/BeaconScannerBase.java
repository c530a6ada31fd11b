/*
 * Holds the tracker map, a dedicated handler thread and the Bluetooth state receiver, and
 * implements starting and stopping ranging for notification UUIDs. startRanging posts a
 * RegionStartTask that ends in addTracker, which switches scanning on when the first tracker is
 * added and then restarts ranging for the region. stopRanging removes the region from the
 * dispatcher and from the map, then posts a check that tears scanning down once the map is empty.
 * Most work runs on the handler thread through postTask, and the code casts this to BeaconScanner,
 * so any other subclass would fail those casts.
 */
package app.beacon4;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.AbstractMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import app.beacon2.BeaconDispatcher;
import app.beacon2.Region;
import app.beacon2.ScanCallback2;
import app.beacon3.BeaconRegion;
import app.config.BuildConfig;
import app.runtime.BeaconRuntime;

public abstract class BeaconScannerBase implements BeaconService {
   public final Context context;
   /**
    * True while scanning is switched on. addTracker sets it, and the teardown posted by
    * stopRanging clears it.
    */
   public final AtomicBoolean monitoring = new AtomicBoolean(false);
   /**
    * Keyed by region UUID, with one tracker per notification UUID, so a second start for the same
    * UUID replaces the first entry.
    */
   public final ConcurrentHashMap<UUID, RegionBeaconTracker> trackers = new ConcurrentHashMap<>();
   /**
    * Runs posted tasks one at a time on the notificationmgr thread, which keeps tracker and
    * scan-mode changes in order.
    */
   public final Handler handler;
   public ScanListener listener;
   public BluetoothStateReceiver stateReceiver;

   static {
      // Loads the provider's shared runtime.
      BeaconRuntime runtime = BeaconServiceProvider.sharedBeaconManager;
   }

   public BeaconScannerBase(Context context) {
      if (context == null) {
         throw new NullPointerException("You must give a non-null Context instance.");
      } else {
         this.context = context;
         // The thread is started before its looper is read, and getLooper waits until the looper
         // exists.
         HandlerThread thread = new HandlerThread("notificationmgr");
         thread.start();
         this.handler = new Handler(thread.getLooper());
      }
   }

   @Override
   public final void stopRanging(UUID uuid) {
      if (uuid == null) {
         throw new NullPointerException("null is not allowed for notificationUUID");
      } else {
         if (this.trackers.containsKey(uuid)) {
            Region region = this.trackers.get(uuid).region;
            BeaconScanner scanner = (BeaconScanner) this;
            // Locks nest in this order: the scanner, then the dispatcher owner, then its
            // pendingMessages map.
            synchronized (scanner) {
               BeaconDispatcher.BeaconOwner owner = scanner.rangingEngine.owner;
               synchronized (owner) {
                  AbstractMap pendingMessages = owner.pendingMessages;
                  String identifier = region.identifier;
                  BeaconDispatcher.BeaconOwner.PendingMessage pending;
                  synchronized (pendingMessages) {
                     // A message queued under this region identifier is withdrawn and sent to the
                     // owner's handler with what code 3. The ranging session for the engine and
                     // identifier is removed next and sent with code 5.
                     pending = (BeaconDispatcher.BeaconOwner.PendingMessage) pendingMessages.remove(identifier);
                  }

                  if (pending != null) {
                     Handler ownerHandler = owner.handler;
                     ownerHandler.sendMessage(ownerHandler.obtainMessage(3, pending));
                  }
               }

               BeaconDispatcher engine = scanner.rangingEngine;
               BeaconDispatcher.BeaconOwner engineOwner = engine.owner;
               synchronized (engineOwner) {
                  BeaconDispatcher.BeaconOwner.BeaconQuery session =
                          engineOwner.registry.remove(engine, region.identifier);
                  if (session != null) {
                     Handler ownerHandler = engineOwner.handler;
                     ownerHandler.sendMessage(ownerHandler.obtainMessage(5, session));
                  }
               }
            }

            this.trackers.remove(uuid);
         }

         // The teardown check is posted even when the UUID had no tracker, and it runs after tasks
         // already queued on the handler. It acts only when monitoring is on and no trackers
         // remain.
         this.postTask(new Runnable() {
            @Override
            public void run() {
         if (BeaconScannerBase.this.monitoring.get() && BeaconScannerBase.this.trackers.keySet().size() == 0) {
            BeaconScanner scanner = (BeaconScanner) BeaconScannerBase.this;
            synchronized (scanner) {
               // Detaches both dispatcher callbacks before setting the controller to mode 3, or
               // clearing scanning in legacy mode. It then drops the state receiver and the
               // listener, so a later adapter change triggers no pause or resume.
               scanner.rangingEngine.setScanCallback((ScanCallback2) null);
               scanner.rangingEngine.rangingCallback = null;
               if (!BuildConfig.legacyScan) {
                  scanner.scanModeController.setMode(3);
               } else {
                  scanner.scanning = false;
               }

               synchronized (scanner) {
                  if (scanner.stateReceiver != null) {
                     try {
                        Context appContext = scanner.context.getApplicationContext();
                        appContext.unregisterReceiver(scanner.stateReceiver);
                     } catch (Exception e) {
                     } finally {
                        scanner.stateReceiver = null;
                     }
                  }

                  scanner.listener = null;
               }
            }

            BeaconScannerBase.this.monitoring.set(false);
         }
            }
         });
      }
   }

   @Override
   public final void startRanging(UUID notificationUUID, int idx, BeaconRegion callback) {
      if (notificationUUID == null) {
         throw new NullPointerException("null is not allowed for notificationUUID.");
      } else if (idx < 0) {
         throw new IllegalArgumentException("negative number is not allowed for notificationIndex.");
      } else {
         RegionStartTask task = new RegionStartTask(this, notificationUUID, idx, callback);
         this.postTask(task);
      }
   }

   /**
    * Replaces any previous receiver. The old one is unregistered with failures ignored, and the
    * field is cleared before a new receiver for adapter STATE_CHANGED broadcasts is registered on
    * the application context.
    */
   public final synchronized void registerStateReceiver(ScanListenerImpl listener) {
      this.listener = listener;
      BluetoothStateReceiver receiver = this.stateReceiver;
      if (receiver != null) {
         try {
            Context appContext = this.context.getApplicationContext();
            appContext.unregisterReceiver(this.stateReceiver);
         } catch (Exception e) {
         } finally {
            this.stateReceiver = null;
         }
      }

      try {
         this.stateReceiver = new BluetoothStateReceiver();
         Context appContext = this.context.getApplicationContext();
         BluetoothStateReceiver newReceiver = this.stateReceiver;
         IntentFilter filter = new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED");
         appContext.registerReceiver(newReceiver, filter);
      } catch (Exception e) {
      }

   }

   /**
    * Returns the live map, not a copy. Callers iterate its views, which ConcurrentHashMap keeps
    * weakly consistent while entries change.
    */
   public final synchronized ConcurrentHashMap<UUID, RegionBeaconTracker> getTrackers() {
      return this.trackers;
   }

   /**
    * With no handler, the task runs inline on the caller's thread instead of being queued.
    */
   public final void postTask(Runnable task) {
      Handler handler = this.handler;
      if (handler == null) {
         task.run();
      } else {
         handler.post(task);
      }

   }

   public final void addTracker(RegionBeaconTracker tracker) {
      UUID uuid = tracker.region.uuid;
      // The tracker is stored before scanning starts, so callbacks arriving right after the start
      // already find it.
      this.trackers.put(uuid, tracker);
      // Scanning is switched on only for the first tracker; later trackers reuse it.
      if (!this.monitoring.get()) {
         BeaconScanner scanner = (BeaconScanner) this;
         boolean success;
         synchronized (scanner) {
            scanner.registerStateReceiver(new ScanListenerImpl(scanner));
            scanner.rangingEngine.setScanCallback(scanner.rangingListener);
            scanner.rangingEngine.rangingCallback = scanner.rangeListener;
            if (!BuildConfig.legacyScan) {
               success = scanner.scanModeController.setMode(2);
            } else {
               scanner.scanning = true;
               success = true;
            }
         }
         // If the controller refuses mode 2, the tracker is withdrawn and its callback receives
         // registerEntry with code 6. Monitoring stays off, so the next add tries again.
         if (!success) {
            this.trackers.remove(uuid);
            RegionCallback callback = tracker.handler;
            ((BeaconRegion) callback).registerEntry(6, uuid, tracker.index, null);
            return;
         }
         this.monitoring.set(true);
      }
      Region region = tracker.region;
      BeaconScanner scanner = (BeaconScanner) this;
      // Ranging is stopped before it is started, so a region that is already ranging gets
      // restarted.
      synchronized (scanner) {
         scanner.rangingEngine.stopRanging(region);
         scanner.rangingEngine.startRanging(region);
      }
   }

   public final class BluetoothStateReceiver extends BroadcastReceiver {
      @Override
      public final void onReceive(Context context, Intent intent) {
         // A missing state extra defaults to 0, which matches none of the cases below, so nothing
         // happens.
         int state = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", 0);
         intent.getIntExtra("android.bluetooth.adapter.extra.PREVIOUS_STATE", 0);

         // Only "on", "off" and "turning off" are acted upon.
         boolean changed = false;
         boolean turnedOn = false;

         switch (state) {
            case BluetoothAdapter.STATE_ON:
               turnedOn = true;
               changed = true;
               break;
            case BluetoothAdapter.STATE_OFF:
            case BluetoothAdapter.STATE_TURNING_OFF:
               changed = true;
               break;
         }

         ScanListener current = BeaconScannerBase.this.listener;
         if (current != null && changed) {
            // The cast relies on registerStateReceiver, which only accepts a ScanListenerImpl.
            ScanListenerImpl scanListener = (ScanListenerImpl) current;
            BeaconScannerBase owner = scanListener.scanner;
            // Resuming is delayed by 3000 ms on the handler; pausing is posted with no delay.
            if (turnedOn) {
               ScanResumeTask resumeTask = new ScanResumeTask(scanListener);
               Handler handler = owner.handler;
               if (handler == null) {
                  resumeTask.run();
               } else {
                  long timeOut = 3000;
                  handler.postDelayed(resumeTask, timeOut);
               }
            } else {
               owner.postTask(new ScanPauseTask(scanListener));
            }
         }

      }
   }

   /**
    * A marker type with no methods. The receiver casts it to ScanListenerImpl to reach the
    * scanner.
    */
   public interface ScanListener {
   }
}
