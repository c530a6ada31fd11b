/*
 * Queues command packets on the device's SendWorker and reports finished sends to listeners.
 * submitPacket holds the worker's monitor while it either merges a new command into a mode-0
 * packet at the queue head or appends a fresh packet, waiting up to timeoutMs for room. When the
 * worker reports a send, onSendComplete wraps the code and data in a BoundCloser and dispatches it
 * to the listeners on the main thread.
 */
package app.ble;

import listener.Listener;
import app.api.RequestListener;
import java.util.ArrayList;

public final class CommandQueue implements RequestListener, SendWorker.SendListener {
    public boolean pending;
    public final CallbackList<Listener> listeners = new CallbackList<>();
    public final int timeoutMs; // how long to wait for a free queue slot
    public final Object lock;
    public final DeviceLink device;

    public CommandQueue(DeviceLink device) {
        this.timeoutMs = 1000;
        this.lock = new Object();
        this.device = device;
    }

    /**
     * Returns the precondition status when non-zero, 0 when the packet was queued or merged, -1
     * without a worker or when the queue refuses a packet, and 3 when the wait for room times out
     * or is interrupted.
     */
    public final int submitPacket(int commandCode, int data) {
        int cmdreg = this.device.checkPreconditions(7);
        if (cmdreg != 0) { // abort on a non-zero status
            return cmdreg;
        }
        DeviceLink device = this.device;
        int remainingMs = this.timeoutMs;
        int[] stateMode = device.stateMode;
        // Submitting outside mode 0 is a caller error, so it throws instead of returning a code.
        if (stateMode[0] != 0) {
            throw new IllegalStateException("setStateMode(MODE_NORMAL) is not called");
        }
        SendWorker worker = device.worker;
        int result = -1;
        if (worker != null) {
            synchronized (worker) {
                // Polling removes the head; the sentinel branch and the non-mergeable branch offer
                // it back.
                TimerConfig head = worker.requestQueue.poll();
                TimerConfig packet;
                build: {
                    if (head != null) {
                        if (head.mode == 0 || head == TimerConfig.instance) {
                            // The sentinel is created lazily with mode -1, so the mode-0 check
                            // alone does not treat it as mergeable.
                            if (TimerConfig.instance == null) {
                                (TimerConfig.instance = new TimerConfig()).mode = -1;
                            }
                            if (head == TimerConfig.instance) {
                                worker.requestQueue.offer(head);
                                result = -1;
                            } else {
                                int type = head.mode;
                                if (type != 2 && type != 1) {
                                    result = 0;
                                } else {
                                    result = 1;
                                }
                            }
                            if (result == 0) {
                                // replace the pending packet by a copy that carries the new bits too
                                packet = new TimerConfig(head.mode, head.timestamp);
                                byte[] source = head.data;
                                System.arraycopy(source, 0, packet.data, 0, source.length);
                                byte[] headData = head.data;
                                // The new mask is the head's mask from data bytes 1 and 2 ORed
                                // with commandCode; the value takes commandCode's bits from data
                                // and all other bits from the head's header value. Example: mask
                                // 0x0003, header 0x0001, commandCode 0x0004, data 0x0004 gives
                                // mask 0x0007 and value 0x0005.
                                packet.setTimes((headData[1] & 0xff) | ((headData[2] & 0xff) << 8) | commandCode,
                                        commandCode & data | head.getHeaderValue() & ~commandCode);
                                break build;
                            }
                            return result;
                        }
                        if (!worker.requestQueue.offer(head)) {
                            return result;
                        }
                        // wait until the queue has room again, at most remainingMs
                        if (remainingMs >= 0) {
                            do {
                                long startMillis = System.currentTimeMillis();
                                if (worker.requestQueue.remainingCapacity() > 0) {
                                    if (remainingMs < 0) {
                                        remainingMs = 0;
                                    }
                                    break;
                                }
                                // Sleeps in slices of at most 10 ms and subtracts the measured
                                // elapsed time, so a 1000 ms budget polls remainingCapacity about
                                // a hundred times before giving up.
                                long sleepMs = remainingMs > 10 ? 10L : remainingMs;
                                try {
                                    Thread.sleep(sleepMs);
                                } catch (InterruptedException e) {
                                    // Restores the interrupt flag and reports the same code as a
                                    // timeout.
                                    Thread.currentThread().interrupt();
                                    return 3;
                                }
                                remainingMs = (int) (remainingMs - (System.currentTimeMillis() - startMillis));
                            } while (remainingMs >= 0);
                            if (remainingMs < 0) {
                                remainingMs = -1;
                            }
                        } else {
                            remainingMs = -1;
                        }
                        if (remainingMs < 0) {
                            return 3;
                        }
                    }
                    // A fresh packet has mode 0 and the remaining wait budget as its second
                    // argument; with an empty queue that is the full 1000 ms.
                    packet = new TimerConfig(0, remainingMs);
                    packet.setTimes(commandCode, data);
                }
                result = !worker.requestQueue.offer(packet) ? -1 : 0;
            }
        }
        return result;
    }

    /**
     * The list argument is ignored; only the code and data reach the listeners.
     */
    @Override
    public final void onSendComplete(int commandCode, int data, ArrayList list) {
        BoundCloser request = new BoundCloser(this, commandCode, data);
        Dispatcher.runOnMainThread(this.listeners.createDispatch(request, null));
    }
}
