/*
 * Checks whether a sighted beacon is genuine for a given action. validateBeacon builds a JSON
 * entry from the request's first event that matches the requested UUID, major and minor, plus one
 * detection entry per device in BeaconManager.beacons, sends both to BeaconWebApi.validateBeacons
 * and turns the reply into a BeaconDevice through findMatchedBeacon. execCram runs a device check
 * while scanning is paused through a named BleScanner session. Results per action key are kept in
 * stateMap and tokens in tokenMap, each updated under its own map's lock, and the handler runs
 * posted work on a dedicated background thread.
 */
package app.beacon3;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import app.bridge.ActionInfo;
import app.bridge.AppConfig;
import app.bridge.BeaconWebApi;
import app.bridge.ScenarioManager2;
import app.cram.CramManager;
import app.geo.UuidValue;
import app.util.EventTypeMapper;
import device.scan.BleScanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BeaconValidator
{
    /**
     * Starts the HandlerThread first, because its Looper only exists once the thread runs; work
     * posted to handler then runs one item at a time on that thread.
     */
    public BeaconValidator() {
        // HandlerThread for ValidateQueue
        final HandlerThread thread = new HandlerThread("validateorQueueHandlerThread");
        thread.start();
        this.handler = new Handler(thread.getLooper());
    }

    /**
     * Lazily creates the shared validator on the first call and returns the same one after that.
     */
    public static BeaconValidator getInstance() {
        if (BeaconValidator.instance == null) {
            BeaconValidator.instance = new BeaconValidator();
        }
        return BeaconValidator.instance;
    }

    /**
     * A null key is ignored, so nothing is stored for it; an existing state for the key is
     * overwritten.
     */
    public final void setState(final ValidateState state, final BeaconActionKey key) {
        synchronized (this.stateMap) {
            if (key != null) {
                this.stateMap.put(key, state);
            }
        }
    }

    /**
     * Returns UNDEFINED both for a null key and for a key with no stored state, so callers cannot
     * tell these apart from an explicitly stored UNDEFINED.
     */
    public final ValidateState getState(final BeaconActionKey key) {
        synchronized (this.stateMap) {
            if (key != null) {
                final ValidateState out = this.stateMap.get(key);
                if (out != null) {
                    return out;
                }
            }
        }
        return ValidateState.UNDEFINED;
    }

    /**
     * Drops every stored state whose key field equals uuid exactly; removing while iterating is
     * allowed because ConcurrentHashMap iterators are weakly consistent and do not throw
     * ConcurrentModificationException.
     */
    public final void removeStateByUuid(final String uuid) {
        synchronized (this.stateMap) {
            if (uuid != null) {
                for (final BeaconActionKey key : ((AbstractMap<BeaconActionKey, ValidateState>) this.stateMap).keySet()) {
                    if (uuid.compareTo(key.key) == 0) {
                        this.stateMap.remove(key);
                    }
                }
            }
        }
    }

    /**
     * With remove set, a found token is deleted as it is read, so a second call gets null; without
     * it the token stays for later calls.
     */
    public final String getToken(final BeaconActionKey key, final boolean remove) {
        synchronized (this.tokenMap) {
            String out = null;
            if (key != null) {
                if ((out = this.tokenMap.get(key)) != null && remove) {
                    this.tokenMap.remove(key);
                }
            }
            return out;
        }
    }

    /**
     * Returns null when ScenarioManager2 knows no action for the id, when the web call fails or
     * finds nothing, or when anything in the web step throws; on success outToken[0] holds the
     * server's token and the same token is saved in tokenMap.
     */
    public static BeaconDevice validateBeacon(final BeaconValidator beaconValidator, final ValidateRequest request, final String[] outToken) {
        BeaconDevice out = null;
        final ActionInfo actionInfo = ScenarioManager2.getInstance().getActionData(request.beacon.actionId);
        if (actionInfo != null) {
            final JSONArray jsonBeacons = new JSONArray();
            for (BeaconEvent beaconEv : request.beacons) {
                beaconEv.toString();
                // A match needs the event UUID string to equal proximityUuid exactly, case
                // included, and both major and minor to agree; for a key with major 1 and minor 2,
                // an event with minor 3 is skipped.
                if (beaconEv.uuid.toString().compareTo(request.beacon.proximityUuid) == 0 && beaconEv.major == request.beacon.major && beaconEv.minor == request.beacon.minor) {
                    try {
                        final JSONObject jsonBeacon = new JSONObject();
                        jsonBeacon.put("actionId", request.beacon.actionId);
                        // The UUID is sent without dashes; the reply path reinserts them before
                        // copying it onto the matched device.
                        jsonBeacon.put("uuid", UuidValue.stripDashes(beaconEv.uuid.toString()));
                        jsonBeacon.put("major", beaconEv.major);
                        jsonBeacon.put("minor", beaconEv.minor);
                        jsonBeacon.put("proximity", EventTypeMapper.toProximity(beaconEv.proximity));
                        jsonBeacon.put("direction", actionInfo.direction);
                        jsonBeacon.put("rssi", beaconEv.rssi);
                        jsonBeacons.put(jsonBeacon);
                    }
                    catch (JSONException ex) {}
                    // 最初に一致したビーコンのみ対象とする
                    break;
                }
            }
            final BeaconManager beaconManager = BeaconManager.getInstance();
            final JSONArray jsonDetections;
            // The detection list is built under the beacons lock so the map cannot change while it
            // is read; a JSON error ends the loop through the catch, keeping the entries added so
            // far.
            synchronized (beaconManager.beacons) {
                jsonDetections = new JSONArray();
                try {
                    for (final BeaconDevice device : beaconManager.beacons.values()) {
                        final JSONObject jsonDetection = new JSONObject();
                        jsonDetection.put("masterUUID", UuidValue.stripDashes(device.serviceUUID));
                        jsonDetection.put("CoreBluetoothRSSI", device.rssi);
                        final byte txPower = device.txPower;
                        // When txPower is -128 the TxPower key is left out of that detection.
                        if (txPower != -128) {
                            jsonDetection.put("TxPower", txPower);
                        }
                        jsonDetections.put(jsonDetection);
                    }
                }
                catch (JSONException ex) {}
            }
            final JSONArray jsonResults = new JSONArray();
            try {
                final BeaconWebApi webApi = BeaconWebApi.getInstance();
                final long st = System.nanoTime();
                // A zero return is success; the call fills jsonResults, which is then scanned for
                // the first accepted result.
                final int ret = webApi.validateBeacons(jsonBeacons, jsonDetections, jsonResults);
                final int sl = jsonDetections.length();
                final int rl = jsonResults.length();
                final long st2 = (System.nanoTime() - st) / 1000000L;
                if (ret == 0 && (out = findMatchedBeacon(jsonResults, outToken)) != null) {
                    // Copies the sent proximity UUID, major and minor onto the matched device; if
                    // no event had matched, jsonBeacons is empty, getJSONObject(0) throws and the
                    // catch turns the result into null.
                    final JSONObject jsonBeacon2 = jsonBeacons.getJSONObject(0);
                    out.proximityUUID = UuidValue.insertDashes(jsonBeacon2.getString("uuid"));
                    out.proximityMajor = jsonBeacon2.getInt("major");
                    out.proximityMinor = jsonBeacon2.getInt("minor");
                    final String token = outToken[0];
                    final BeaconActionKey beaconKey = request.beacon;
                    // The token is stored under the request key only when both are non-null.
                    synchronized (beaconValidator.tokenMap) {
                        if (token != null && beaconKey != null) {
                            beaconValidator.tokenMap.put(beaconKey, token);
                        }
                    }
                }
            }
            catch (Throwable t) {
                // Any failure, including one after a device was found, yields null for the caller.
                out = null;
            }
        }
        return out;
    }

    /**
     * Returns true only when checkDevice on the device's zeDevice returns 0; the outcome is also
     * written to legitimateness as GENUINE_CRAM or UNDEFINED.
     */
    public static boolean execCram(final BeaconValidator validator, final BeaconDevice beaconInfo) {
        boolean out = false;
        try {
            final long st = System.nanoTime();
            final BleScanner scanner = BleScanner.getInstance();
            synchronized (scanner) {
                // Registers the execCRAMInQueue session once; scanning is stopped only when it is
                // the sole session, so other sessions keep the scan running.
                Integer state = scanner.sessions.get("execCRAMInQueue");
                if (state == null) {
                    scanner.sessions.put("execCRAMInQueue", 1);
                }
                if (scanner.sessions.size() == 1) {
                    scanner.stopScan();
                }
            }
            // Creates the shared CramManager on first use.
            if (CramManager.instance == null) {
                CramManager.instance = new CramManager();
            }
            final CramManager cramMgr = CramManager.instance;
            final Context context = AppConfig.context;
            // A zero return is success. Any other value, or a failed check, resets legitimateness
            // to UNDEFINED.
            boolean cramOk = false;
            try {
                cramOk = cramMgr.provider.get(context).checkDevice(beaconInfo.zeDevice) == 0;
            }
            catch (Throwable t) {}
            if (cramOk) {
                out = true;
                beaconInfo.legitimateness = ValidateState.GENUINE_CRAM;
            }
            else {
                beaconInfo.legitimateness = ValidateState.UNDEFINED;
            }
            final BleScanner scanner2 = BleScanner.getInstance();
            synchronized (scanner2) {
                // Removes the session and restarts scanning only when no other session remains, no
                // stop is deferred, scanning is not already active and the Bluetooth adapter
                // exists and is enabled; a failed addClient resets scanActive so a later call can
                // start it again.
                final Integer state2 = scanner2.sessions.get("execCRAMInQueue");
                if (state2 != null) {
                    scanner2.sessions.remove("execCRAMInQueue");
                }
                if (scanner2.sessions.size() == 0 && !scanner2.stopDeferred) {
                    if (!scanner2.scanActive && scanner2.adapter != null && scanner2.adapter.isEnabled()) {
                        scanner2.scanActive = true;
                        try {
                            scanner2.scanner.addClient(scanner2, null);
                        }
                        catch (Throwable t) { scanner2.scanActive = false; }
                    }
                }
                else {
                    SystemClock.elapsedRealtime();
                }
            }
            final long st2 = (System.nanoTime() - st) / 1000000L;
        }
        catch (Throwable t) {}
        // Exceptions are swallowed; if one happens after the check passed, true is still returned.
        return out;
    }

    /**
     * Walks results in order and stops at the first entry that yields a device. Status OK gives
     * GENUINE_TC for a time-counter device and NEED_CRAM otherwise, NotSynchronized gives
     * NEED_TC_SYNC, NoMatchProximity gives UNDEFINED but still returns the device, and any other
     * status that reaches the lookup is discarded and the loop goes on.
     */
    public static BeaconDevice findMatchedBeacon(final JSONArray results, final String[] outToken) {
        BeaconDevice out = null;
        for (int cnt = results.length(), i = 0; i < cnt && out == null; ++i) {
            try {
                final JSONObject result = results.getJSONObject(i);
                if (result.has("result")) {
                    final String status = result.getString("result");
                    final String masterUUID = result.getString("masterUUID");
                    // Entries whose status is NotFound, NotAuthenticated, NoMatchType or
                    // NoMatchBeacon are skipped without a device lookup.
                    if (masterUUID == null || status.compareTo("NotFound") != 0 && status.compareTo("NotAuthenticated") != 0 && status.compareTo("NoMatchType") != 0 && status.compareTo("NoMatchBeacon") != 0) {
                        out = BeaconManager.getInstance().findEntry(UuidValue.insertDashes(masterUUID));
                        if (out != null) {
                            // Token fields are written onto the device before its status is
                            // judged, so a device that is then discarded keeps them.
                            out.isTimeCounter = result.optBoolean("isTimeCounter");
                            final String token = result.optString("token");
                            if (outToken.length > 0 && token != null) {
                                outToken[0] = token;
                            }
                            out.tokenId = result.optString("tokenId");
                            out.tokenPassword = result.optString("tokenPassword");
                            if (status.compareTo("OK") == 0) {
                                out.legitimateness = (out.isTimeCounter ? ValidateState.GENUINE_TC : ValidateState.NEED_CRAM);
                            }
                            else if (status.compareTo("NotSynchronized") == 0) {
                                out.legitimateness = ValidateState.NEED_TC_SYNC;
                            }
                            else {
                                if (status.compareTo("NoMatchProximity") != 0) {
                                    // Clearing out before continue keeps the loop going, since the
                                    // loop condition stops as soon as out is non-null.
                                    out = null;
                                    continue;
                                }
                                out.legitimateness = ValidateState.UNDEFINED;
                            }
                        }
                    }
                }
            }
            catch (JSONException ex) {}
        }
        return out;
    }

    /**
     * Bound to the validateorQueueHandlerThread looper; set once in the constructor.
     */
    public final Handler handler;
    public static BeaconValidator instance;
    /**
     * Pending requests; ValidateRunnable removes the head under this list's lock at the end of
     * each run.
     */
    public final ArrayList<ValidateRequest> validateQueue;
    public final ConcurrentHashMap<BeaconActionKey, ValidateState> stateMap;
    public final ConcurrentHashMap<BeaconActionKey, String> tokenMap;
    public boolean validating;

    {
        this.validateQueue = new ArrayList<ValidateRequest>();
        this.stateMap = new ConcurrentHashMap<BeaconActionKey, ValidateState>();
        this.tokenMap = new ConcurrentHashMap<BeaconActionKey, String>();
    }

    /**
     * Pairs the action key to validate with the beacon events seen with it; validateBeacon uses
     * only the first event matching the key's UUID, major and minor.
     */
    public static final class ValidateRequest
    {
        public ValidateRequest(final BeaconActionKey beacon, final BeaconEvent[] beacons) {
            this.beacon = beacon;
            this.beacons = beacons;
        }

        @Override
        public final String toString() {
            // The isValidating and didValidate values in this text are fixed strings, not read
            // from any state.
            return "MyBeaconValidateRequest: [" + this.beacon + "], isValidating:false, didValidate:false\nmclBeacons:" + this.beacons;
        }

        public final BeaconActionKey beacon;
        public final BeaconEvent[] beacons;
    }

    /**
     * Stored per action key in stateMap and per device in legitimateness; findMatchedBeacon,
     * execCram and ValidateRunnable assign the values used during validation, and UNDEFINED is
     * returned when nothing is stored.
     */
    public enum ValidateState {
        UNDEFINED,
        COUNTERFEIT,
        NEED_TC_SYNC,
        NEED_CRAM,
        GENUINE_CRAM,
        GENUINE_TC,
        NOT_AUTHENTICATED;
    }
}
