package async.callback;

/**
 * An event delivered to ScanWorker handlers.
 */
public class ActionResult {
}
