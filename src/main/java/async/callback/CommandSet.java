package async.callback;

/**
 * Marks a publisher of events.
 */
public interface CommandSet {
}
