package app.parcel;

/**
 * Result of a lookup: whether it succeeded, its message and its cause; subclasses build the
 * message in perform().
 */
public abstract class DeliveryTask {
    public final boolean success;
    public final String message;
    public final Throwable cause;

    public DeliveryTask(boolean success, String message, Throwable cause) {
        this.success = success;
        this.message = message;
        this.cause = cause;
    }

    public abstract void perform();
}
