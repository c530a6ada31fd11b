package app.beacon3;

import java.util.Map;

import app.geo.RawData;
import app.geo.Timestamp;

/**
 * One action firing: what BeaconActionManager hands to the web API (fireScript) and to local
 * delivery (ScenarioPlayer), and the options the server answers with (applyOptions).
 */
public final class MessageOptions {
    /** The action id. */
    public int flags;
    /** Keys actionFactor, eventOrigin, serviceUuid, virtualBeacon. */
    public Map<String, Object> attributes;
    /** The one-shot validation token. */
    public String name;
    /** The belsabex notification type, sent with extraBytes. */
    public int priority;
    /** The belsabex notification data. */
    public byte[] extraBytes;
    public BeaconEvent event;
    /** The notification reset date. */
    public Timestamp timestamp;
    /** The action's trigger type (direction). */
    public int targetCount;
    /** The app is in the foreground. */
    public boolean enabled;
    /** The scenario's user data: sent with the request, replaced by the server's answer. */
    public byte[] userData;
    public double nextFireSeconds;
    public boolean notifyLocally;
    public String uri;
    public Boolean uriSilent;
    public String message;
    public boolean withoutNotification;
    public boolean withoutToast;

    /** Takes the options of the server's fireScript answer. */
    public final void applyOptions(Map output) {
        if (output.get("nextFireSeconds") instanceof Number) nextFireSeconds = ((Number) output.get("nextFireSeconds")).doubleValue();
        if (output.get("notifyLocally") instanceof Boolean) notifyLocally = (Boolean) output.get("notifyLocally");
        if (output.get("data") instanceof RawData) userData = ((RawData) output.get("data")).data;
        if (output.get("uri") instanceof String) uri = (String) output.get("uri");
        if (output.get("uriSilent") instanceof Boolean) uriSilent = (Boolean) output.get("uriSilent");
        if (output.get("message") instanceof String) message = (String) output.get("message");
        if (output.get("withoutNotification") instanceof Boolean) withoutNotification = (Boolean) output.get("withoutNotification");
        if (output.get("withoutToast") instanceof Boolean) withoutToast = (Boolean) output.get("withoutToast");
    }
}
