package model;

/**
 * One (port, on time, off time) entry of a digital-output record, listed by app.ble.TimerConfig.dispatch.
 */
public final class UniqueIdGenerator {
    public int port;
    public int onTime;
    public int offTime;
}
