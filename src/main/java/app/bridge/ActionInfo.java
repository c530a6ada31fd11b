package app.bridge;

/**
 * The rule of one scenario action, as ScenarioManager2.getActionData builds it from the server's
 * action: the beacon regions copy it into their BeaconAction rules, and ScenarioPlayer delivers it.
 */
public final class ActionInfo {
    public final int actionId;
    /** 1 immediate, 2 near, 3 far. */
    public final int proximity;
    /** 1 every enter, 2 exit, 3 first enter, 4 payload change. */
    public final int direction;
    public final int major;
    public final int minor;
    public final int startTime;
    public final int endTime;
    public final int interval;
    public final boolean backgroundEnabled;
    public final boolean foregroundEnabled;
    public final boolean timeout;
    public final boolean validationRequired;
    public final boolean monoFocus;
    public final boolean mugenRanging;
    public final boolean webApiEnabled;
    public final boolean offOnError;
    public final boolean logged;
    /** The web token is appended to the action URL. */
    public final boolean appendToken;
    /** The access log is kept for a later upload instead of being sent at once. */
    public final boolean silent;
    public final boolean dataAvailable;
    /** The belsabex notification type the action fires on. */
    public final int contentType;
    public final String includeQuery;
    public final String excludeQuery;
    /** Where belsabex notifications of the action are decrypted. */
    public final String extraTag;

    public ActionInfo(int actionId, int proximity, int direction, int major, int minor, int startTime, int endTime,
            int interval, boolean backgroundEnabled, boolean foregroundEnabled, boolean timeout,
            boolean validationRequired, boolean monoFocus, boolean mugenRanging, boolean webApiEnabled,
            boolean offOnError, boolean logged, boolean appendToken, boolean silent, boolean dataAvailable,
            int contentType, String includeQuery, String excludeQuery, String extraTag) {
        this.actionId = actionId;
        this.proximity = proximity;
        this.direction = direction;
        this.major = major;
        this.minor = minor;
        this.startTime = startTime;
        this.endTime = endTime;
        this.interval = interval;
        this.backgroundEnabled = backgroundEnabled;
        this.foregroundEnabled = foregroundEnabled;
        this.timeout = timeout;
        this.validationRequired = validationRequired;
        this.monoFocus = monoFocus;
        this.mugenRanging = mugenRanging;
        this.webApiEnabled = webApiEnabled;
        this.offOnError = offOnError;
        this.logged = logged;
        this.appendToken = appendToken;
        this.silent = silent;
        this.dataAvailable = dataAvailable;
        this.contentType = contentType;
        this.includeQuery = includeQuery;
        this.excludeQuery = excludeQuery;
        this.extraTag = extraTag;
    }
}
