package app.ble;

import listener.Listener;

/**
 * The constructor arguments are not kept. apply only calls onUpdate.
 */
public final class BoundCloser implements CallbackList.PairConsumer {

    public BoundCloser(CommandQueue commands, int total, int index) {
    }

    @Override
    public final void accept(Object o, Object t) {
        final Listener listener = (Listener) o;
        listener.onUpdate();
    }
}
