package app.bridge;

/**
 * The toast window's singleton, created by ScenarioPlayer before its first toast post. The toast
 * itself is shown by ListenerSnapshot, the observer of "notification_window_toast" in each screen.
 */
public final class NotificationToast {
    public static NotificationToast instance;
}
