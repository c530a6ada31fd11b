package app.scan;

import async.callback.ScanWorker;

/**
 * An event handler that can be unsubscribed.
 */
public interface ScanWorkerImpl extends ScanWorker {
}
