package async.callback;

/**
 * Handles one published event.
 */
public interface ScanWorker {
    void handle(ActionResult event);
}
