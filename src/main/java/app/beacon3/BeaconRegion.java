/*
 * Models one monitored beacon region and the rules attached to it. The constructor turns a UUID,
 * major, minor and type code into a `Region` identity and a kind code, and starts a dedicated
 * handler thread. `loadRules` copies the region's settings and action rules from
 * `ScenarioManager2`, and `matchingRules` later filters those rules for a sighted major and minor.
 * `registerEntry` stores entry events under a "%08X,%d" key and posts a `BeaconUpdateTask` to the
 * region thread. `startMonitoring` and `stopMonitoring` add or remove the identity at the shared
 * `BeaconScanner` dispatcher, except in cloud mode (kinds 5 and 6).
 */
package app.beacon3;

import android.os.Handler;
import android.os.HandlerThread;

import app.beacon2.BeaconDispatcher;
import app.beacon2.Region;
import app.beacon4.BeaconFrame;
import app.beacon4.RegionCallback;
import app.runtime.BleCallback;
import app.runtime.FrameListener;
import app.bridge.AbBeacon;
import app.bridge.ActionInfo;
import app.bridge.ScenarioManager2;
import app.format.IntFormatter;
import app.geo.Timestamp;
import app.geo.UuidValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class BeaconRegion implements RegionCallback, FrameListener {
	public static boolean initialized = false;
	/**
	 * Shared list of regions, created lazily by the first constructor that finds it null.
	 */
	public static ArrayList<BeaconRegion> registry = null;

	public ArrayList<BeaconRegion> children;
	public boolean cloudMode;
	public boolean connected;
	public boolean active;
	public boolean running;
	public boolean suspended;
	public boolean measuring;
	/** Some rule of the region requires genuineness validation. */
	public boolean validationEnabled;
	public int appNumber = 0;
	public int kind;
	public int groupId;
	public int serial;
	public Region identity;
	public Timestamp session;
	public HashSet<Integer> groupMembers;
	public Handler handler;
	public final ConcurrentHashMap<String, Map<String, Object>> properties = new ConcurrentHashMap<String, Map<String, Object>>();
	public final ConcurrentHashMap<BeaconRegionKey, Timestamp> sessions = new ConcurrentHashMap<BeaconRegionKey, Timestamp>();
	public final HashMap<String, NearbyMessage> pendingEntries = new HashMap<String, NearbyMessage>();
	public BleCallback callback;
	public BeaconInfo settings;
	public BeaconAction currentRule;
	public BeaconAction[] rules;

	public BeaconRegion(String uuid, int major, int minor, int beaconId,
			int seq, Set<Integer> faces, int type, int appNo) {
		// A UUID must be in the 36-character textual form; otherwise the constructor returns
		// before the handler, identity, rules and member set are assigned.
		if (uuid == null || uuid.length() != 36)
			return;
		groupId = beaconId;
		serial = seq;
		kind = type;
		// Resolves the stored kind: type 2 becomes 3 for the fixed UUID and 1 for any other UUID,
		// and every other type is kept as given.
		switch (type) {
		case 1: {
		} // std..
			break;
		case 2: {
			if (uuid.compareTo("00000000-7062-1001-B000-001C4D8AA76C") == 0) {
				kind = 3;
			} // mugen
			else {
				kind = 1;
			} // std..
		}
			break;
		default: {
			kind = type;
		}
			break;
		}
		// Repeats the type-2 resolution on the parameter so that the tag in the thread and region
		// name agrees with kind.
		type = (type == 2) ? (uuid.compareTo(
				"00000000-7062-1001-B000-001C4D8AA76C") == 0) ? 3 : 1 : type;
		// For example, major 1, minor 2 and beaconId 5 give "<uuid>,1,2:5:" followed by the tag
		// for the resolved type.
		String tmpname = new StringBuilder(uuid).append(",").append(major)
				.append(",").append(minor).append(":").append(beaconId)
				.append(":").append(IntFormatter.toTag(type)).toString();
		UUID tmpuuid = UUID.fromString(uuid);
		// A major of -1 makes both major and minor wildcards, whatever minor holds; a minor of -1
		// with a real major leaves only minor open.
		if (major == -1) {
			identity = new Region(tmpuuid, -1, -1, tmpname);
		} else if (minor == -1) {
			identity = new Region(tmpuuid, major, -1, tmpname);
		} else {
			identity = new Region(tmpuuid, major, minor, tmpname);
		}
		// Region(領域)毎に処理用スレッドを作り、処理は分散
		HandlerThread monitorThread = new HandlerThread(tmpname);
		monitorThread.start();
		// Work posted to this handler, such as the update tasks from `registerEntry`, runs one
		// item at a time on this region's own thread.
		handler = new Handler(monitorThread.getLooper());
		// In cloud mode, `startMonitoring` and `stopMonitoring` return without touching the
		// scanner.
		cloudMode = (kind == 5 || kind == 6);
		// Copies the faces set, so later changes by `attach` do not reach the caller's set.
		groupMembers = new HashSet<Integer>(faces);
		if (cloudMode) {
			groupMembers.size();
		}
		measuring = false;
		running = false;
		suspended = false;
		children = new ArrayList<BeaconRegion>();
		appNumber = appNo;
		rules = new BeaconAction[0];
		if (registry == null) {
			registry = new ArrayList<BeaconRegion>();
		}
	}

	public static NearbyMessage findEntry(int major, int minor,
			BeaconAction.BeaconTarget target, int actNo) {
		// Locks the target's action map, so the search cannot overlap another writer that locks
		// the same map.
		synchronized (target.actions) {
			NearbyMessage result = null;
			// Packs major into the high 16 bits; for example, major 1, minor 2 and actNo 3 give
			// the key "00010002,3", the same format `registerEntry` uses.
			int tmp = (major << 16) + minor;
			String t = String.format("%08X,%d", tmp, actNo);
			for (Map.Entry<String, NearbyMessage> pair : target.actions
					.entrySet()) {
				if (t.compareTo(pair.getKey()) == 0) {
					result = pair.getValue();
					break;
				}
			}
			return result;
		}
	}

	public static BeaconRegion fromBeacons(AbBeacon[] array) {
		// Collects the distinct `positionX` values, so duplicates across beacons count once.
		HashMap<Integer, Boolean> map = new HashMap<Integer, Boolean>();
		for (AbBeacon beacon : array) {
			map.put(beacon.positionX, Boolean.TRUE);
		}
		Set<Integer> set = map.keySet();
		// Builds a kind-6 wildcard region with the fixed UUID; because it is in cloud mode, the
		// scanner is never asked to monitor it.
		BeaconRegion region = new BeaconRegion(
				"00000000-7062-1001-B000-001C4D8AA76C", -1, -1, -3, -3,
				(Set<Integer>) set, 6, -1);
		return region;

	}

	public static int typeFromString(String str) {
		// The third colon-separated field selects the kind: "x:y:20" gives 3, 21 gives 4, 100
		// gives 5, 101 gives 6, 0 gives 1, and any other number gives 2. Two fields, or a count
		// other than three, give 1. A non-numeric third field throws `NumberFormatException`.
		String[] array = str.split(":");
		if (array.length == 2)
			return 1;
		else if (array.length != 3)
			return 1;
		int i = Integer.parseInt(array[2]);
		if (i != 0) {
			if (i == 20)
				return 3;
			else if (i == 100)
				return 5;
			else if (i == 101)
				return 6;
			else if (i == 21)
				return 4;
			else
				return 2;
		}
		return 1;
	}

	public final void attach(BeaconRegion region) {
		synchronized (this) {
			// The same child is added only once. The member set then gains either the child's
			// major or, for a wildcard child, all of the child's members; for example, {1} plus a
			// child with major 7 becomes {1,7}.
			if (children.contains(region) == false) {
				children.add(region);
				HashSet<Integer> set = new HashSet<Integer>(groupMembers);
				if (region.identity.major != -1) {
					set.add(region.identity.major);
				} else {
					set.addAll(region.groupMembers);
				}
				groupMembers.clear();
				// Replaces the set object rather than modifying it in place, so code holding the
				// old reference sees it emptied.
				groupMembers = new HashSet<Integer>(set);
			}
		}
	}

	// Returns the rules matching major and minor; a negative rule value falls back to the region settings
	public final BeaconAction[] matchingRules(int major, int minor) {
		ArrayList<BeaconAction> list = new ArrayList<BeaconAction>();
		BeaconInfo inf = settings;
		for (BeaconAction act : rules) {
			int son = act.major;
			// A negative rule value borrows the value from settings, so `settings` must already
			// have been set by `loadRules` when a rule uses -1. For example, with settings.major
			// 10, a rule (-1,5) matches only (10,5); a value that is still negative after the
			// fallback matches anything.
			son = (son < 0) ? inf.major : son;
			int musko = act.minor;
			musko = (musko < 0) ? inf.minor : musko;
			if ((son >= 0 && son != major) || (musko >= 0 && musko != minor)) {
				// skip!
			} else {
				list.add(act);
			}
		}
		return list.toArray(new BeaconAction[0]);
	}

	public final BeaconRegion[] getChildren() {
		return children.toArray(new BeaconRegion[0]);
	}

	public final boolean containsMajor(int major) {
		synchronized (this) {
			boolean result = false;
			// A negative major never matches. For kind-6 children, the merged member set is
			// searched; for other children, only their own identity major is compared.
			if (major >= 0) {
				for (BeaconRegion item : children) {
					boolean found = false;
					if (item.kind == 6) { // cld.A
						for (Integer num : item.groupMembers) {
							if (num.intValue() == major) {
								found = true;
								break;
							}
						}
					} else if (item.identity.major == major) {
						found = true;
					}
					if (found) {
						result = true;
						break;
					}
				}
			}
			return result;
		}
	}

	// Records an entry event for the frame and posts an update to this region's thread
	public final void registerEntry(int eventType, UUID uuid, int actNo, BeaconFrame frame) {
		// Only event type 1 is recorded; every other type is ignored, with no post to the handler.
		if (eventType != 1)
			return;
		Timestamp tm = new Timestamp();
		NearbyMessage result = new NearbyMessage(eventType, actNo, frame, tm);
		result.namespaceId = UuidValue.fromUuid(uuid);
		synchronized (pendingEntries) {
			// Removing before putting replaces an older entry for the same major, minor and index.
			// Entries with a negative `majorMinor` are not stored, but the update task is still
			// posted.
			if (result.majorMinor >= 0L) {
				String key = String.format("%08X,%d", result.majorMinor, result.index);
				pendingEntries.remove(key);
				pendingEntries.put(key, result);
			}
		}
		handler.post(new BeaconUpdateTask(this, frame));
	}

	public final HashMap<String, NearbyMessage> copyEntries() {
		synchronized (this.pendingEntries) {
			// Returns a copy taken under the lock, so callers can iterate while new entries
			// arrive; the `NearbyMessage` objects themselves are shared with the stored map.
			HashMap<String, NearbyMessage> tmpmap = new HashMap<String, NearbyMessage>(pendingEntries);
			return tmpmap;
		}
	}

	public final void startMonitoring() {
		synchronized (this) {
			if (cloudMode) {
				return;
			}
			String tmp = identity.identifier;
			// Registers the identity with the shared dispatcher and clears any suspended flag.
			BeaconScanner.getInstance().scanner.addRegion(identity);
			running = true;
			suspended = false;
		}
	}

	public final void stopMonitoring() {
		synchronized (this) {
			if (cloudMode) {
				return;
			}
			String tmp = identity.identifier;
			BeaconDispatcher dispatcher = BeaconScanner.getInstance().scanner;
			BeaconDispatcher.BeaconOwner worker = dispatcher.owner;
			// Hands the region's registration over to the dispatcher's worker thread
			synchronized (worker) {
				// Takes the registration out of the worker's registry while holding the worker
				// lock, then hands it to the worker thread as message 5. If nothing was
				// registered, no message is sent.
				BeaconDispatcher.BeaconOwner.BeaconQuery registration = worker.registry
						.remove(dispatcher, identity.identifier);
				if (registration != null) {
					Handler workerHandler = worker.handler;
					workerHandler.sendMessage(workerHandler.obtainMessage(5, registration));
				}
			}
			// Only `running` is cleared; `suspended` keeps its value.
			running = false;
		}
	}

	public final void loadRules() {
		// Kinds 3, 4 and 6 load nothing, so their settings and rules keep their existing values.
		if (kind == 3 || kind == 4 || kind == 6) {
		}
		else {
			// A groupId below 1, or no stored info for it, leaves settings and rules unchanged.
			if (groupId < 1)
				return;
			ScenarioManager2.BeaconInfo info = ScenarioManager2.getInstance()
					.getBeaconInfo(groupId);
			if (info == null)
				return;
			BeaconInfo tmpInfo = new BeaconInfo();
			tmpInfo.beaconId = info.id;
			tmpInfo.proximityUuid = info.uuid;
			tmpInfo.major = info.major;
			tmpInfo.minor = info.minor;
			tmpInfo.focus = info.monoFocusMode;
			tmpInfo.mugen = info.mugenRanging;
			tmpInfo.anIndex = info.belsabexNotificationIndex;
			// Settings are replaced before the action list is checked, so a beacon with no actions
			// still gets fresh settings but keeps its previous rules array.
			settings = tmpInfo;
			List<ActionInfo> tmpList = ScenarioManager2.getInstance().getActionsForBeacon(groupId);
			if (tmpList == null)
				return;
			if (tmpList.size() == 0)
				return;
			ArrayList<BeaconAction> deviceList = new ArrayList<BeaconAction>();
			for (ActionInfo item : tmpList) {
				BeaconAction action = null;
				// Null entries in the stored action list are skipped instead of becoming rules.
				if (item == null) {
					action = null;
				} else {
					action = new BeaconAction();
					action.id = item.actionId;
					action.proximity = item.proximity;
					action.triggerType = item.direction;
					action.major = item.major;
					action.minor = item.minor;
					action.startTime = item.startTime;
					action.endTime = item.endTime;
					action.interval = item.interval;
					action.backgroundEnabled = item.backgroundEnabled;
					action.foregroundEnabled = item.foregroundEnabled;
					action.timeout = item.timeout;
					action.validationRequired = item.validationRequired;
					action.monoFocus = item.monoFocus;
					action.mugen = item.mugenRanging;
					action.webApiEnabled = item.webApiEnabled;
					action.offOnError = item.offOnError;
					action.logged = item.logged;
					action.authorized = item.appendToken;
					action.fromDatabase = item.silent;
					action.dataAvailable = item.dataAvailable;
					action.contentType = item.contentType;
					action.includeQuery = item.includeQuery;
					action.excludeQuery = item.excludeQuery;
					action.extraTag = item.extraTag;
				}
				if (action != null) {
					deviceList.add(action);
				}
			}
			rules = deviceList.toArray(new BeaconAction[0]);
		}
	}

	@Override
	public final String toString() {
		String tmp1 = "";
		// Kind 2 and unknown kinds get an empty label.
		switch (kind) {
		case 1: {
			tmp1 = "std..";
		}
			break;
		case 3: {
			tmp1 = "mugen";
		}
			break;
		case 4: {
			tmp1 = "m.ref";
		}
			break;
		case 5: {
			tmp1 = "cld..";
		}
			break;
		case 6: {
			tmp1 = "cld.A";
		}
			break;
		default: ;
		}
		String tmpf = "";
		// Each member is followed by a comma, so {3,7} prints as "3,7," in iteration order.
		for (Integer i : groupMembers) {
			tmpf = new StringBuilder(tmpf).append(i.toString()).append(",")
					.toString();
		}
		String tmpg = new StringBuilder("MBR(" + tmp1 + ":")
				.append((measuring ? "m" : "-"))
				.append(((running) ? "r" : "-"))
				.append(((suspended) ? "s" : "-")).append(":")
				.append(identity.uuid.toString().toUpperCase()).append(",(")
				.append(identity.major).append(",").append(identity.minor)
				.append(")").append(":b(").append(groupId).append("):")
				.append("s(").append(serial).append("):")
				.append(IntFormatter.toLabel(kind)).append(" f(").append(tmpf)
				.append(") an:").append(appNumber).append(" ").toString();
		// The session time is appended only when a session has been set.
		if (session != null) {
			tmpg = new StringBuilder(tmpg).append(session.format()).toString();
		}
		return new StringBuilder(tmpg).append(")").toString();
	}
}
