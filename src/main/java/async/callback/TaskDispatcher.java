package async.callback;

import java.util.concurrent.Executor;

import tasks.TaskCallback;

public interface TaskDispatcher {

  /**
   * Registers a worker to be called back on the given executor.
   */
  void addCallback(Executor executor, ScanWorker callback);
  void removeCallback(TaskCallback callback);

}
