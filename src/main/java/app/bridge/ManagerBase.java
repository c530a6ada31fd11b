package app.bridge;

/**
 * Common superclass of the app's managers and records; it adds nothing to Object.
 */
public class ManagerBase {
}
