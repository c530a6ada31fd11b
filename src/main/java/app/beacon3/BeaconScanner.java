/*
 * Runs a single beacon manager that owns a list of BeaconRegion objects and routes scan and region
 * events to them. The constructor initialises the BLE scanner, builds the dispatcher that reports
 * back here, configures the runtime, obtains the scan listener and registers one LE scan callback.
 * Each raw advertisement is passed to the dispatcher's inner scanner and to the listener.
 * Dispatcher callbacks are mapped back to a region through findDevice, and the work is posted as a
 * task to that region's handler. The region list is guarded by this object's monitor, and
 * getNotifications builds JSON entries from region data and returns them sorted by receive time.
 */
package app.beacon3;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;
import android.util.Base64;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import app.bridge.AppConfig;
import app.bridge.ManagerBase;

import app.beacon2.Beacon;
import app.beacon2.BeaconDispatcher;
import app.beacon2.RangingCallback;
import app.beacon2.Region;
import app.beacon2.ScanCallback2;

import app.beacon4.BeaconServiceProvider;

import device.scan.BleScanner;
import device.scan.ScanController;

import app.runtime.BeaconRuntime;
import app.runtime.BleCallback;

import org.json.JSONObject;

public final class BeaconScanner extends ManagerBase implements ScanCallback2, RangingCallback {
	public static BeaconScanner instance;

	public BeaconAnnounce settings;
	public BeaconRegion currentDevice;
	public boolean active;

	public final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public final void onLeScan(BluetoothDevice device, int rssi, byte[] data) {
			// Forward the advertisement to the dispatcher's scanner while it is running and capturing
			BeaconDispatcher dispatcher = BeaconScanner.this.scanner2;
			if(dispatcher != null) {
				app.beacon2.BeaconScanner scanner = dispatcher.owner.scanner;
				// The inner scanner gets the raw result only when both its running and disabled
				// flags are true.
				if(scanner.running && scanner.disabled) {
					scanner.leCallback.onLeScan(device, rssi, data);
				}
			}

			// Forward to the scan listener
			BleCallback callback = BeaconScanner.this.scanListener;
			// The listener receives the same device, rssi and bytes twice, first as a found device
			// and then as a scan result.
			if(callback != null) {
				callback.onDeviceFound(device, rssi, data);
				callback.processScanResult(device, rssi, data);
			}
		}
	};

	public final ArrayList<BeaconRegion> devices;
	public final ConcurrentHashMap<String, BeaconEvent> notifications;

	public BeaconDispatcher scanner2;
	public BeaconDispatcher scanner;

	public final BleCallback scanListener;

	/**
	 * The instance is created lazily on the first call and the same object is returned afterwards.
	 */
	public static BeaconScanner getInstance() {
		if(BeaconScanner.instance == null) {
			BeaconScanner.instance = new BeaconScanner();
		}

		return BeaconScanner.instance;
	}

	public BeaconScanner() {
		super();

		this.devices = new ArrayList<>();
		this.notifications = new ConcurrentHashMap<>();

		// Set-up failures are swallowed, leaving scanner2 and scanner null; the scan callback
		// tests scanner2 for null for this case.
		try {
			BleScanner.getInstance().init(AppConfig.context, false);
			this.scanner2 = new BeaconDispatcher(AppConfig.context, true);
			BeaconDispatcher dispatcher = this.scanner2;
			dispatcher.setScanCallback(this);
			// Both fields point to the same dispatcher, which reports ranging and region events
			// back to this object.
			this.scanner = dispatcher;
		}
		catch(Exception exception) {
			exception.toString();
		}

		if(ScanController.instance == null) {
			ScanController.instance = new ScanController(AppConfig.context);
		}

		// Both runtime mode options are switched on before configure is called, and a failure
		// there is ignored like the one above.
		HashMap<String, Object> options = new HashMap<>();
		options.put("mode_beacon_library_force_active", new Boolean(true));
		options.put("mode_passive", new Boolean(true));

		try {
			BeaconRuntime.configure(((Map)options));
		}
		catch(Exception exception) {
			exception.toString();
		}

		// The service is cast to BleCallback, so a provider returning another type fails here with
		// ClassCastException.
		this.scanListener = (BleCallback)BeaconServiceProvider.getInstance().getService(AppConfig.context);

		// Register the scan callback once with the BLE scanner
		app.ble.CallbackList callbacks = BleScanner.getInstance().callbacks;
		BluetoothAdapter.LeScanCallback leScanCallback = this.scanCallback;
		synchronized(callbacks.items) {
			boolean contains;
			synchronized(callbacks.items) {
				contains = callbacks.items.contains(leScanCallback);
			}
			// The contains check keeps the callback from being registered twice with the shared
			// BLE scanner; the nested lock on the same list is reentrant.
			if(!contains) {
				callbacks.items.add(leScanCallback);
			}
		}
	}

	@Override
	public final void onStopped() {
	}

	@Override
	public final void onRanged(BeaconDispatcher dispatcher, Beacon beacon, Region region) {
		// A single ranged beacon is wrapped in a one-element list so that single and batch results
		// follow the same path.
		ArrayList<Beacon> beacons = new ArrayList<>();
		beacons.add(beacon);
		this.onBeaconsRanged(dispatcher, beacons, region);
	}

	@Override
	public final void onRegionEntered(Region region) {
		BeaconRegion device = this.findDevice(region, null);
		if(device == null) {
			return;
		}

		new HashMap<>();
		device.copyEntries();
		int type = BeaconRegion.typeFromString(device.identity.identifier);
		// A refresh is posted for every region type except 4, 5 and 6, the same rule that
		// postUpdate applies.
		if((type == 3 || type != 4 && type != 5 && type != 6) && !(new boolean[1])[0]) {
			device.handler.post(new RefreshTask(this, device));
		}
	}

	@Override
	public final void onRegionStateChanged(Region region, BeaconDispatcher.RangingState failure) {
		// Regions identified by a full UUID string are skipped
		if(region.identifier.length() == 36) {
			return;
		}

		BeaconRegion device = this.findDevice(region, new boolean[1]);
		// Only failure code -3 on a running region triggers a restart, and running is checked
		// again under the region's lock because another thread may stop it between the two checks.
		if(device != null && failure.code == -3 && device.running) {
			synchronized(device) {
				if(device.running) {
					getInstance().scanner.restart(device.identity);
				}
			}
		}
	}

	@Override
	public final void onStateDetermined(Region.RegionState state, Region region) {
		BeaconRegion device = this.findDevice(region, null);
		if(device == null) {
			return;
		}

		new HashMap<>();
		device.copyEntries();
		// The task runs on the region's handler and starts or stops monitoring according to the
		// determined state.
		device.handler.post(new NotificationTask(this, device, state));
	}

	@Override
	public final void onRangingStarted(BeaconDispatcher dispatcher, Region region) {
		BeaconRegion device = this.findDevice(region, null);
		if(device == null) {
			return;
		}

		// The target carries a copy of the region's entries, so the posted task does not see later
		// changes to them.
		BeaconAction.BeaconTarget a = new BeaconAction.BeaconTarget(BeaconAction.Kind.NORMAL, null);
		a.actions = device.copyEntries();
		this.postNotification(a, device);
	}

	@Override
	public final void onRegionExited(Region region, BeaconDispatcher.RangingState failure) {
		if(region.identifier.length() == 36) {
			return;
		}

		BeaconRegion device = this.findDevice(region, new boolean[1]);
		// Mirrors the state-change handler: failure code -3 on a measuring region stops
		// monitoring, with measuring checked again under the region's lock.
		if(device != null && failure.code == -3 && device.measuring) {
			synchronized(device) {
				if(device.measuring) {
					getInstance().scanner.stopMonitor(device.identity);
				}
			}
		}
	}

	@Override
	public final void onBeaconsRanged(BeaconDispatcher dispatcher, ArrayList<Beacon> beacons, Region region) {
		BeaconRegion device = this.findDevice(region, null);
		if(device == null) {
			return;
		}

		BeaconAction.BeaconTarget a = new BeaconAction.BeaconTarget(BeaconAction.Kind.NORMAL, null);
		a.actions = device.copyEntries();

		// The task runs later on the region's handler thread, not on the dispatcher's callback
		// thread.
		BeaconActionTask task = new BeaconActionTask(this, beacons, device, a);
		device.handler.post(task);
	}

	public final void addDevice(BeaconRegion device) {
		synchronized(this) {
			// A region already in the list (by equals) is ignored, so scanning is started only
			// once per region.
			if(this.devices.contains(device)) {
				String deviceId = device.identity.identifier;
				return;
			}

			this.devices.add(device);
			device.handler.post(new ScanStartTask(device));
		}
	}

	public final BeaconRegion[] getDevices() {
		synchronized(this) {
			// Returns a snapshot array, so callers can iterate it without holding this lock.
			return this.devices.toArray(new BeaconRegion[0]);
		}
	}

	/**
	 * Collects notification JSON from two sources for each region: stored properties, read only
	 * when reqId is empty, and message entries, filtered by namespace when reqId is given;
	 * jm1UniqueId, when non-empty, keeps only matching IDs.
	 */
	public final JSONObject[] getNotifications(String jm1UniqueId, String reqId) {
		ArrayList<JSONObject> array = new ArrayList<>();
		synchronized(this) {
			for(BeaconRegion device: this.devices) {
				if(TextUtils.isEmpty(((CharSequence)reqId))) {
					ConcurrentHashMap<String, Object> snapshot;
					// Properties are copied under their own lock, so the loop below reads a stable
					// snapshot.
					synchronized(device.properties) {
						snapshot = new ConcurrentHashMap<>(device.properties);
					}

					Set<String> keys = snapshot.keySet();
					for(String key: keys) {
						try {
							if(!TextUtils.isEmpty(((CharSequence)jm1UniqueId))) {
								if(TextUtils.equals(((CharSequence)jm1UniqueId), ((CharSequence)key))) {
								}
								else {
									continue;
								}
							}

							// Each property value is a map holding lastRawData, lastEncryptedData
							// and lastDate, and an entry whose casts or JSON writes fail is
							// skipped by the catch.
							Map values = (Map)snapshot.get(key);
							byte[] raw = (byte[])values.get("lastRawData");
							Long lastDate = (Long)values.get("lastDate");

							JSONObject notif = new JSONObject();
							// When no raw data exists, the encrypted payload is sent instead and
							// flagged with encrypted=true. Base64.NO_WRAP keeps
							// line breaks out of the JSON string.
							if(raw == null) {
								notif.put("jm1UniqId", key);
								notif.put("encrypted", true);
								notif.put("data", Base64.encodeToString(((byte[])values.get("lastEncryptedData")), Base64.NO_WRAP));
							}
							else {
								notif.put("jm1UniqId", key);
								notif.put("data", Base64.encodeToString(raw, Base64.NO_WRAP));
							}

							JSONObject entry = new JSONObject();
							entry.put("belsabexNotification", notif);
							entry.put("lastReceived", lastDate);
							array.add(entry);
						}
						catch(Exception ignored) {
						}
					}
				}

				HashMap<String, NearbyMessage> entries = device.copyEntries();

				Set<String> keys2 = entries.keySet();
				for(String key2: keys2) {
					try {
						NearbyMessage obj = entries.get(key2);
						if(!TextUtils.isEmpty(((CharSequence)reqId))) {
							String nsId = obj.namespaceId.toString();
							if(!TextUtils.equals(((CharSequence)reqId), ((CharSequence)nsId))) {
								continue;
							}
						}

						try {
							// The ID is majorMinor as eight upper-case hex digits, for example
							// 65578 becomes 0001002A.
							String key3 = String.format("%08X", Long.valueOf(obj.majorMinor));

							JSONObject notif = new JSONObject();
							if(TextUtils.isEmpty(((CharSequence)jm1UniqueId)) || TextUtils.equals(((CharSequence)jm1UniqueId), ((CharSequence)key3))) {
								notif.put("jm1UniqId", key3);
								notif.put("notificationUUID", obj.namespaceId.toString().toUpperCase());
								notif.put("notificationIndex", obj.index);
								notif.put("notificationType", obj.contentType);
								notif.put("data", Base64.encodeToString(obj.payload, Base64.NO_WRAP));
							}
							else {
								continue;
							}

							JSONObject entry2 = new JSONObject();
							entry2.put("belsabexNotification", notif);
							// The receive time is converted from seconds to milliseconds and
							// truncated, for example 12.5 seconds becomes 12500.
							entry2.put("lastReceived", ((long)(obj.callback.toSeconds() * 1000.0)));
							array.add(entry2);
						}
						catch(Exception ignored) {
						}
					}
					catch(Exception ignored) {
					}
				}
			}
		}

		JSONObject[] a = array.toArray(new JSONObject[0]);
		// Entries are ordered by lastReceived, oldest first, across both sources and all regions.
		Arrays.sort(a, new ReceivedTimeComparator());
		return a;
	}

	public final void cacheNotifications(BeaconEvent[] notifications, BeaconRegion device) {
		synchronized(this.notifications) {
			for(BeaconEvent notification: notifications) {
				// The key combines group, UUID, major and minor, for example 2:<uuid>,1,5, so a
				// later event with the same key replaces the earlier one.
				String key = String.format("%d:%s,%d,%d", Integer.valueOf(device.groupId), notification.uuid, Integer.valueOf(notification.major), Integer.valueOf(notification.minor));
				this.notifications.put(key, notification);
			}
		}
	}

	public final void postUpdate(BeaconRegion device) {
		// Types 4, 5 and 6 return without a refresh, and every other type posts a RefreshTask.
		int type = BeaconRegion.typeFromString(device.identity.identifier);
		if(type != 3) {
			if(type == 4) {
				return;
			}
			if(type == 5) {
				return;
			}
			if(type == 6) {
				return;
			}
		}

		if((new boolean[1])[0]) {
			return;
		}

		device.handler.post(new RefreshTask(this, device));
	}

	/** Belsabex frames of a region's beacons are handled like a ranged batch, on the region's thread. */
	public final void reportBeaconsInsideRegion(List<Beacon> beacons, BeaconRegion device, BeaconAction.BeaconTarget a) {
		// Runs the task directly on the calling thread, unlike onBeaconsRanged, which posts it to
		// the region's handler.
		new BeaconActionTask(this, beacons, device, a).run();
	}

	public final void postNotification(BeaconAction.BeaconTarget a, BeaconRegion device) {
		// The region type is computed when posting, so the task gets the type the identifier had
		// at that moment.
		device.handler.post(new BeaconStateTask(this, device, BeaconRegion.typeFromString(device.identity.identifier), a));
	}

	public final BeaconRegion findDeviceById(int groupId) {
		synchronized(this) {
			// A negative id never matches, and the first region with the id is returned.
			if(groupId >= 0) {
				for(BeaconRegion candidate : this.devices) {
					if(candidate.groupId == groupId) {
						return candidate;
					}
				}
			}

			return null;
		}
	}

	public final BeaconRegion findDevice(Region region, boolean[] isRegion) {
		synchronized(this) {
			BeaconRegion found = null;
			if(region != null) {
				try {
					// A region whose identifier equals its UUID string maps to no region object;
					// the flag reports this to the caller.
					if(region.identifier.compareTo(region.uuid.toString()) == 0) {
						if(isRegion != null) {
							isRegion[0] = true;
						}

						return null;
					}

					for(BeaconRegion candidate: this.devices) {
						if(candidate.identity.identifier.compareTo(region.identifier) == 0) {
							found = candidate;
							break;
						}

						// A matching child is remembered, but the search goes on with the next device
						for(BeaconRegion child: candidate.getChildren()) {
							if(child.identity.identifier.compareTo(region.identifier) == 0) {
								found = child;
								break;
							}
						}
					}
				}
				catch(Throwable throwable) {
					if(isRegion != null) {
						isRegion[0] = false;
					}
					// The flag is cleared before the throwable is rethrown, so callers never see a
					// stale true.
					throw throwable;
				}
			}

			if(isRegion != null) {
				isRegion[0] = false;
			}

			return found;
		}
	}

	public final BeaconRegion findDeviceByHandle(int serial) {
		synchronized(this) {
			for(BeaconRegion candidate: this.devices) {
				// Regions are matched by serial number, and the first match wins.
				if(candidate.serial == serial) {
					return candidate;
				}
			}

			return null;
		}
	}

	public final void removeDevice(BeaconRegion region) {
		synchronized(this) {
			int index = this.devices.indexOf(region);
			if(index >= 0) {
				BeaconRegion d2 = this.devices.get(index);
				// A region that is both running and measuring gets two stop tasks, and it leaves
				// the list at once even though the stops run later on its handler.
				if(d2.running) {
					d2.handler.post(new ScanStopTask(d2));
				}
				if(d2.measuring) {
					d2.handler.post(new ScanStopTask(d2));
				}

				this.devices.remove(index);
			}
		}
	}

}
