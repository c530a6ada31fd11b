/*
 * Runs one observer callback by calling the entry's method on its target with the stored
 * arguments.
 */
package app.geo;

public final class DispatchTask implements Runnable {
    public final NotificationCenter.ObserverEntry entry;
    public final Object[] args;
    public DispatchTask(NotificationCenter.ObserverEntry entry, Object[] args) {
        this.entry = entry;
        this.args = args;
    }
    @Override
    public void run() {
        try {
            // Any exception, including one thrown by the observer, is swallowed.
            entry.method.invoke(entry.target, args);
        }
        catch (Exception e) {}
    }
}
