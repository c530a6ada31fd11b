package app.device;

/**
 * A device known by its id.
 */
public interface DeviceIdentity {
    String getIdString();
}
