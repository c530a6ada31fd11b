/*
 * Builds a device-validation JSON request from beacon entries, posts it with
 * ValidationHttp.postRequest at index 1, and parses the reply's "results" array into
 * ValidationResult objects kept in devices. ValidationRequest caches the request skeleton and adds
 * one entry per beacon. ValidationResult.applyTo then copies an accepted result onto a BeaconInfo.
 * validationState starts at -100, becomes 0 on HTTP 200 and -1 on 400; any other code leaves the
 * value from the previous call, and validate returns whether it is 0.
 */
package app.ble;

import app.beacon.BeaconInfo;
import app.beacon.Proximity;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceValidator {
    /**
     * Stays null until a 200 reply; then it holds one slot per reply entry, with null for entries
     * that could not be parsed, or is null as a whole when the body itself fails to parse.
     */
    public ValidationResult[] devices = null;
    public int validationState = -100;

    /**
     * JSON errors while building the request become IllegalArgumentException; network failures
     * only show in the returned state.
     */
    public final boolean validate(ValidationRequest validationrequest) {
        int[] responseCode = new int[1];
        ValidationResult[] validationresults = null;

        /*
         * Create request
         */
        JSONObject object;

        try {
            object = validationrequest.buildJson();
            JSONArray validationDevices = new JSONArray();

            for (ValidationRequest.DeviceEntry deventry : (ArrayList<ValidationRequest.DeviceEntry>) validationrequest.devices) {
                JSONObject deviceJsonObj = new JSONObject();
                deviceJsonObj.put("masterUUID", deventry.uuid);
                // The DeviceEntry defaults Integer.MIN_VALUE and -128 mark a missing reading, so
                // those fields are left out of the request.
                if (deventry.rssi != Integer.MIN_VALUE) {
                    deviceJsonObj.put("CoreBluetoothRSSI", deventry.rssi);
                }
                if (deventry.txPower != -128) {
                    deviceJsonObj.put("TxPower", deventry.txPower);
                }
                validationDevices.put(deviceJsonObj);
            }

            object.put("devices", validationDevices);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Failed to create JSON");
        }

        /*
         * Process request
         */
        byte[] jsonResponseData = ValidationHttp.postRequest(1, object, responseCode);

        // postRequest fills responseCode with the HTTP status, 3 on a socket timeout or -100 on
        // other I/O errors.
        if (responseCode[0] == 200) {
            validationState = 0;

            try {
                String jsonString = new String(jsonResponseData, "UTF-8");
                JSONObject jsonObj = new JSONObject(jsonString);
                // A reply without "results" throws JSONException, which the outer catch turns into
                // a null devices array.
                JSONArray jsonArray = jsonObj.getJSONArray("results");

                if (jsonArray != null) {
                    validationresults = new ValidationResult[jsonArray.length()];
                    int count = jsonArray.length();

                    for (int i = 0; i < count; ++i) {
                        ValidationResult item = new ValidationResult();

                        try {
                            JSONObject itemJson = jsonArray.getJSONObject(i);
                            // result and masterUUID are required; a missing one throws and leaves
                            // this slot null.
                            item.result = itemJson.getString("result");
                            item.masterUUID = itemJson.getString("masterUUID");
                            // Optional fields are read only when present and not JSON null, so
                            // otherwise the defaults stay: -1, an empty name, null pathloss, 0 and
                            // an empty type set.
                            if (ValidationResult.hasNonNull(itemJson, "protocolNumber")) {
                                item.protocolNumber = (int) itemJson.getLong("protocolNumber");
                            }

                            if (ValidationResult.hasNonNull(itemJson, "deviceName")) {
                                item.deviceName = itemJson.getString("deviceName");
                            }

                            if (ValidationResult.hasNonNull(itemJson, "pathloss")) {
                                // parseProximityMap returns null if any proximity key is missing,
                                // so pathloss can be null even when the field is present.
                                item.pathloss = ValidationHttp.parseProximityMap(itemJson.getJSONObject("pathloss"));
                            }

                            if (ValidationResult.hasNonNull(itemJson, "functionNumber")) {
                                item.functionNumber = itemJson.getLong("functionNumber");
                            }

                            if (ValidationResult.hasNonNull(itemJson, "types")) {
                                JSONArray typesJson = itemJson.getJSONArray("types");
                                int typeCount = typesJson.length();

                                for (int j = 0; j < typeCount; ++j) {
                                    item.types.add(Integer.valueOf(typesJson.getInt(j)));
                                }
                            }

                            if (ValidationResult.hasNonNull(itemJson, "CoreBluetoothProximity")) {
                                // The name is only checked against the enum and never stored. An
                                // unknown name throws IllegalArgumentException, which the catch
                                // below turns into a null entry.
                                Enum.valueOf(Proximity.class, itemJson.getString("CoreBluetoothProximity"));
                            }

                            validationresults[i] = item;
                        } catch (JSONException | IllegalArgumentException e) {
                            // an entry that cannot be parsed stays null
                            validationresults[i] = null;
                        }
                    }
                }
            } catch (UnsupportedEncodingException e) {
                validationresults = null;
            } catch (JSONException e) {
                validationresults = null;
            }

            // devices is replaced only on a 200 reply; other codes keep the previous array.
            devices = validationresults;
        }

        if (responseCode[0] == 400) {
            validationState = -1;
        }

        return validationState == 0;
    }

    public static final class ValidationRequest {
        public HashSet types = new HashSet<>();
        /**
         * Computed once when the request object is built.
         */
        public final String centralId = BluetoothUtils.getModelLabel();
        public Proximity proximity = Proximity.Unknown;
        public JSONObject requestJson = null;
        public final ArrayList devices = new ArrayList<>();

        /* Sets the devices to validate */
        public final void setDevices(BeaconInfo[] beacons) {
            // Drops the cached skeleton so the next buildJson rebuilds it, then replaces the entry
            // list; a null or empty array leaves it empty.
            this.requestJson = null;
            ArrayList entries;
            (entries = this.devices).clear();
            if (beacons != null && beacons.length > 0) {
                BeaconInfo[] beaconArray = beacons;
                int count = beacons.length;

                for (int i = 0; i < count; ++i) {
                    BeaconInfo beacon = beaconArray[i];
                    // Each uuid must be exactly 16 bytes; on a bad one the exception leaves the
                    // entries added before it in the list.
                    if (beacon.uuid.length != 16) {
                        throw new IllegalArgumentException();
                    }

                    DeviceEntry entry = new DeviceEntry();
                    StringBuilder hex = new StringBuilder();

                    for (byte value : beacon.uuid) {
                        // Each byte becomes two uppercase hex digits, so a byte of -1 gives "FF"
                        // and a 16-byte uuid gives 32 characters.
                        hex.append(String.format("%02X", new Object[]{Byte.valueOf(value)}));
                    }

                    entry.uuid = hex.toString();
                    entry.rssi = beacon.rssi;
                    entry.txPower = beacon.txPower;
                    entries.add(entry);
                }
            }

        }

        /**
         * Builds the skeleton once and returns a copy made by reparsing its text, so validate can
         * add "devices" without touching the cache. Changes to proximity or types take effect only
         * after setDevices clears the cache.
         */
        public final JSONObject buildJson() throws JSONException {
            if (this.requestJson == null) {
                (this.requestJson = new JSONObject()).put("version", "20150818");
                this.requestJson.put("request", "validateDevices");
                this.requestJson.put("central", this.centralId);
                JSONObject option = new JSONObject();
                Proximity currentProximity;
                // A null or Unknown proximity is left out of validateOption.
                if ((currentProximity = this.proximity) != null && currentProximity != Proximity.Unknown) {
                    option.put("proximity", currentProximity.name());
                }

                if (this.types.size() > 0) {
                    JSONArray typeArray = new JSONArray();

                    for (Integer type : (HashSet<Integer>) this.types) {
                        typeArray.put(type);
                    }

                    option.put("types", typeArray);
                }

                this.requestJson.put("validateOption", option);
                this.requestJson.put("clientInformation", BluetoothUtils.buildInfoJson());
            }

            return new JSONObject(this.requestJson.toString());
        }

        /**
         * The constructor sets rssi and txPower to markers that mean no reading.
         */
        public final class DeviceEntry {
            public String uuid;
            public int rssi;
            public int txPower;

            public DeviceEntry() {
                this.rssi = -2147483648;
                this.txPower = -128;
            }

        }
    }

    public static final class ValidationResult {
        public String result;
        public String masterUUID;
        public long functionNumber;
        public HashMap pathloss;
        public final HashSet types = new HashSet<>();
        public int protocolNumber = -1;
        public String deviceName = "";

        /**
         * True only when the key exists and its value is not JSON null.
         */
        public static boolean hasNonNull(JSONObject object, String key) {
            return object.has(key) && !object.isNull(key);
        }

        /**
         * "OK" sets isValid and "NoMatchProximity" sets isNoMatchProximity; both copy the result's
         * fields onto the beacon and stamp the current time. Any other result leaves the beacon
         * unchanged and returns false. The beacon's type set is cleared and refilled, while
         * pathloss is assigned as the same map object.
         */
        public final boolean applyTo(BeaconInfo beacon) {
            boolean matched;
            if (this.result.equals("OK") || this.result.equals("NoMatchProximity")) {
                matched = true;
            } else {
                matched = false;
            }

            if (matched) {
                if (this.result.equals("OK")) {
                    beacon.isValid = true;
                } else {
                    beacon.isNoMatchProximity = true;
                }

                beacon.protocolNumber = this.protocolNumber;
                beacon.uniqueName = this.deviceName;
                HashSet beaconTypes = beacon.types;
                beaconTypes.clear();
                beaconTypes.addAll(this.types);
                beacon.pathloss = this.pathloss;
                beacon.functionNumber = this.functionNumber;
                beacon.timeWhenInfoObtained = System.currentTimeMillis();
            }

            return matched;
        }

        @Override
        public final String toString() {
            return super.toString();
        }
    }
}
