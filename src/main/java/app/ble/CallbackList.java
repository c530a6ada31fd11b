/*
 * Keeps a synchronized list of listeners without duplicates and builds dispatchers over a snapshot
 * of it. Adds and removes lock the list so the check and the change happen together, and
 * createDispatch copies the list under the same lock, so a dispatch is unaffected by listeners
 * added or removed while it runs.
 */
package app.ble;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;


public final class CallbackList<T> {
    public final List<T> items = Collections.synchronizedList(new ArrayList<T>());

    @SuppressWarnings("unchecked")
    public void addListener(final T listener) {
        synchronized (this.items) {
            boolean contains;

            synchronized (this.items) {
                contains = this.items.contains(listener);
            }

            if (!contains)
                this.items.add((T) listener);
        }
    }

    public interface PairConsumer<T, E> {

        void accept(T element, E value);
    }

    public MatchDispatcher createDispatch(
        final PairConsumer consumer,
        final Object arg)
    {
        final ArrayList<T> list;

        synchronized (this.items) {
            list = new ArrayList<T>(this.items);
        }

        return new MatchDispatcher
          (this, list, consumer, arg);
    }

    public void removeListener(T listener) {
        synchronized (this.items) {
            int i = this.items.indexOf(listener);

            // Removes the first equal entry; since addListener refuses duplicates, there is at
            // most one.
            if (i != -1)
                this.items.remove(i);
        }
    }
}
