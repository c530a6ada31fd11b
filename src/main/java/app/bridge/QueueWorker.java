package app.bridge;

public final class QueueWorker implements Runnable {
    public final BeaconScheduler queue;

    public QueueWorker(BeaconScheduler queue) {
        this.queue = queue;
    }

    @Override
    public void run() {
        while (true) {
            try {
                this.queue.semaphore.acquire();
                synchronized (this.queue.pending) {
                    this.queue.dispatch();
                }
                // Fold any ticks that piled up meanwhile into this pass.
                while (this.queue.semaphore.tryAcquire()) {
                }
            } catch (Exception e) {
            }
        }
    }
}
