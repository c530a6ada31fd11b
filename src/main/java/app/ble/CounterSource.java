package app.ble;

/**
 * Functionality for counter source implemented as an interface class.
 */
public interface CounterSource {
    /**
     * Gets the next counter value.
     *
     * @return the counter value
     */
    public long nextCounter();

    /**
     * Counter validation.
     *
     * @param counter the received counter value
     * @return 0 if the counter is accepted, otherwise an error code
     */
    public int validate(long counter);
}
