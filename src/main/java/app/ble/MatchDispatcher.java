/*
 * Runnable that delivers one payload to a consumer for a fixed batch of items, filtered against a
 * CallbackList when it runs.
 */
package app.ble;

import java.util.ArrayList;

// Passes the payload to the consumer for every item that is still registered.
public final class MatchDispatcher implements Runnable {
    public final CallbackList registry;
    public final ArrayList items;
    public final CallbackList.PairConsumer listener;
    public final Object payload;

    public MatchDispatcher(CallbackList global, ArrayList items, CallbackList.PairConsumer listener, Object payload) {
        this.registry = global;
        this.items = items;
        this.listener = listener;
        this.payload = payload;
    }

    @Override
    public final void run() {
        for (Object item : this.items) {
            if (item != null) {
                final CallbackList registry = this.registry;
                boolean contains;
                // Membership is checked item by item under the registry's lock, so items removed
                // after the batch was built are skipped. The lock is released before accept runs,
                // and null items are skipped.
                synchronized (registry.items) {
                    contains = registry.items.contains(item);
                }
                if (contains) {
                    this.listener.accept(item, this.payload);
                }
            }
        }
    }
}
