/*
 * Turns one JSON rule into a beacon match description, an optional notification slot and an action
 * target that points back at the rule. parseJson fills the beacon fields first, then checks that
 * uuid parses as a UUID, then builds the notification and the target. state collects flag bits
 * along the way and is reset to 0 when any step throws.
 */
package app.bridge;

import android.util.Base64;

import java.util.UUID;

import app.beacon3.BeaconAction;
import app.beacon3.BeaconEvent;
import app.geo.RawData;
import app.geo.UuidValue;
import org.json.JSONObject;

public final class BeaconRule {
    public final String tag = "";
    public String uuid;
    public int major;
    public int minor;
    public long duration;
    public int proximity;
    /**
     * Bit flags. The rule supplies the base, 15 by default; 0x10 is added when a notification is
     * present and 0x20 when the rule is immediate, so a default rule with both reads 63.
     */
    public int state;
    public BeaconAction.BeaconTarget target;
    public SaveSlot notification;
    public int rangingStartedTime;

    /**
     * Fills fields from a rule object. Any exception stops parsing silently and clears state,
     * leaving later fields as they were.
     */
    public final void parseJson(JSONObject jo) {
        try {
            JSONObject beacon = jo.optJSONObject("beacon");
            if (null != beacon) {
                uuid = UuidValue.insertDashes(beacon.optString("uuid").toUpperCase());
                major = beacon.optInt("major");
                minor = beacon.optInt("minor");
                duration = beacon.optInt("duration", 3000);
                String str = beacon.optString("proximity");
                // Proximity text maps to 1 for immediate, 2 for near and 3 for far; any other
                // text, an empty one included, leaves 0.
                int value = 0;
                if (null != str) {
                    if ("immediate".equals(str)) {
                        value = 1;
                    } else if ("near".equals(str)) {
                        value = 2;
                    } else if ("far".equals(str)) {
                        value = 3;
                    }
                }
                proximity = value;
                state = beacon.optInt("state", 15);
                rangingStartedTime = beacon.optInt("rangingStartedTime");
            }
            // Throws when uuid is not a valid UUID. With no "beacon" object and no earlier uuid it
            // receives null and throws too, so such a rule ends with state 0.
            UUID uuid1 = UUID.fromString(this.uuid);
            {
                JSONObject jo0 = new JSONObject();
                jo0.putOpt("proximityUUID", uuid1);
                jo0.put("major", major);
                jo0.put("minor", minor);
                jo0.put("proximity", proximity);
                jo0.put("accuracy", 0);
                BeaconEvent.fromJson(jo0);
            }
            JSONObject notif = jo.optJSONObject("belsabexNotification");
            SaveSlot saveSlot = null;
            if (null != notif) {
                RawData cusData = new RawData();
                // A malformed Base64 string throws here, which also resets state to 0.
                byte [] bytes = Base64.decode(notif.optString("customerSpecificData"), Base64.DEFAULT);
                if (null != bytes) {
                    int len = bytes.length;
                    cusData.data = new byte[len];
                    System.arraycopy(bytes, 0, cusData.data, 0, len);
                } else {
                    cusData = null;
                }

                saveSlot = new SaveSlot();
                // Packs major into the upper 16 bits and minor into the lower ones: major 1 and
                // minor 2 give 65538.
                saveSlot.kind = (major << 16) | minor;
                saveSlot.uuid = uuid1;
                saveSlot.priority = notif.optInt("notificationIndex");
                saveSlot.sequence = notif.optInt("notificationType", -1);
                saveSlot.region = cusData;
                state |= 0x10;
            }
            notification = saveSlot;
            // Every rule that parses this far gets a REMOTE target whose session is this rule;
            // only an immediate rule marks the target active.
            target = new BeaconAction.BeaconTarget(BeaconAction.Kind.REMOTE, null);
            target.session = this;
            boolean immediate = jo.optBoolean("immediate", false);
            if (immediate) {
                target.active = true;
                state |= 0x20;
            }
        } catch (Exception e) {
            state = 0;
        }
    }
}
