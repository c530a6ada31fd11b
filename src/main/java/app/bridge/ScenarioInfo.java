package app.bridge;

/**
 * What an action delivers, with the active translation applied (ScenarioManager2.getActionSummary).
 * ScenarioPlayer overrides url, silent and message with the server's options before delivering.
 */
public final class ScenarioInfo {
    public final int actionId;
    public final int activeI18nId;
    public String url;
    public boolean silent;
    public final boolean uriInAppView;
    public final boolean withActivityAppView;
    public String message;
    public final int soundType;
    public final String soundPath;
    /** The URL parameters go into the fragment instead of the query. */
    public final boolean fragmentMode;

    public ScenarioInfo(int actionId, int activeI18nId, String url, boolean silent, boolean uriInAppView,
            boolean withActivityAppView, String message, int soundType, String soundPath, boolean fragmentMode) {
        this.actionId = actionId;
        this.activeI18nId = activeI18nId;
        this.url = url;
        this.silent = silent;
        this.uriInAppView = uriInAppView;
        this.withActivityAppView = withActivityAppView;
        this.message = message;
        this.soundType = soundType;
        this.soundPath = soundPath;
        this.fragmentMode = fragmentMode;
    }
}
