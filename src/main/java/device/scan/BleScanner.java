/*
 * Wraps a platform Bluetooth adapter and a shared low-energy scanner as one process-wide object
 * that registers itself as the scanner's client and passes each scan result on to its callback
 * list. init must succeed first; until then adapter is null and both startScan and stopScan leave
 * the scanner alone. startScan and stopScan toggle that registration, tracked by scanActive, and a
 * non-empty sessions map makes startScan do nothing.
 */
package device.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import app.beacon3.BeaconManager;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public final class BleScanner implements app.beacon.BleScanner.LeScanListener {

  public static BleScanner instance;

  public final ReentrantLock lock = new ReentrantLock();

  public BluetoothAdapter adapter;
  public volatile boolean stopDeferred = false;
  public boolean scanActive = false;
  public final app.ble.CallbackList<BluetoothAdapter.LeScanCallback> callbacks = new app.ble.CallbackList<>();
  /**
   * Only its size is read here: startScan acts only while it is empty.
   */
  public final ConcurrentHashMap<String, Integer> sessions = new ConcurrentHashMap<>();
  public app.ble.BleScanner scanner;


  /**
   * Accessor method for the low-energy Bluetooth scanning facility.
   * @return The instance of {@link BleScanner} created the first time the method is called.
   */
  public static BleScanner getInstance() {
    if (instance == null) { instance = new BleScanner(); }
    return instance;
  }


  public final void init(Context context, boolean forceInit) {
    if (context == null) { throw new IllegalArgumentException("Context is null."); }
    lock.lock();
    try {
      // A forced call rebuilds adapter and scanner even when already set; otherwise only the first
      // successful call does work.
      if (forceInit || adapter == null) {
        BluetoothManager btManager =
            (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter newAdapter = btManager == null ? null : btManager.getAdapter();
        // Neither field is assigned before this throw, so on failure both keep their old values,
        // and finally still releases the lock.
        if (newAdapter == null) {
          throw new RuntimeException("Bluetooth not available.");
        }
        adapter = newAdapter;
        scanner = app.ble.BleScanner.singleton.get(context);
      }
    } finally {
      lock.unlock();
    }
  }


  /**
   * Starts the low energy Bluetooth scan.
   * <p>
   * To stop the scan, call {@link #stopScan()}.
   */
  public final synchronized void startScan() {
    stopDeferred = false;
    if (sessions.size() == 0) {
      // Registers at most once per active period and only on an enabled adapter.
      if (!scanActive && adapter != null && adapter.isEnabled()) {
        // Set before addClient and cleared again if addClient throws.
        scanActive = true;
        try {
          scanner.addClient(this, null);
        } catch (Throwable ignored) {
          scanActive = false;
        }
      }

      // Runs whenever sessions is empty, even if the scan was already active or registration
      // failed; any error is dropped.
      try {
        BeaconManager.getInstance().service.resume();
      } catch (Throwable ignored) {
      }
    }
  }


  /**
   * Stops the low energy Bluetooth scan.
   */
  public final void stopScan() {
    // With the adapter off or missing this returns early, so scanActive stays true.
    if (!scanActive || adapter == null || !adapter.isEnabled()) {
      return;
    }
    scanActive = false;
    try {
      scanner.removeClient(this, null);
    } catch (Throwable ignored) {
    }
  }


  @Override
  public final void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] bytes) {
    // Deliver to a snapshot of the callbacks, skipping any removed in the meantime.
    app.ble.CallbackList<BluetoothAdapter.LeScanCallback> callbackSet = callbacks;
    ArrayList<Object> snapshot;
    synchronized (callbackSet.items) {
      // Copied under the lock that guards the list, so callbacks added or removed during delivery
      // cannot disturb this loop.
      snapshot = new ArrayList<>(callbackSet.items);
    }
    for (Object entry : snapshot) {
      boolean registered;
      synchronized (callbackSet.items) {
        registered = callbackSet.items.contains(entry);
      }
      if (registered) {
        BluetoothAdapter.LeScanCallback callback = (BluetoothAdapter.LeScanCallback) entry;
        // An exception from one callback is dropped so the rest still receive the result.
        try {
          callback.onLeScan(bluetoothDevice, rssi, bytes);
        } catch (Exception ignored) {
        }
      }
    }
  }


}
