/*
 * Lets a scan worker be registered with an executor and later removed.
 */
package async.callback;

import java.util.concurrent.Executor;

import app.scan.ScanWorkerImpl;

public interface TaskDispatcher {

  void addCallback(Executor executor, ScanWorker callback);
  void removeCallback(ScanWorkerImpl callback);

}
