package listener;

/**
 * A digital-output listener that is also told when the output's link closes.
 */
public interface CloseableListener extends Listener {
    void onClose();
}
