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
                // Fold any ticks that piled up during the last pass into this one; a tick that
                // comes after this point gets a pass of its own.
                while (this.queue.semaphore.tryAcquire()) {
                }
                synchronized (this.queue.pending) {
                    this.queue.dispatch();
                }
            } catch (Exception e) {
            }
        }
    }
}
