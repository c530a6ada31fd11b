package app.ble;

import listener.CloseableListener;
import listener.Listener;

public final class DisconnectHandler implements CallbackList.PairConsumer {

    public final TimerConfig timer;

    public DisconnectHandler(CommandQueue commands, TimerConfig context, int total) {
        super();

        this.timer = context;
    }

    /**
     * Only CloseableListener instances are closed. Other listeners are ignored.
     */
    @Override
    public final void accept(Object o, Object t) {
        final Listener listener = (Listener) o;
        if (!(listener instanceof CloseableListener))
            return;

        final TimerConfig context = this.timer;
        if (context != null) {
            context.getHeaderValue();
        }

        ((CloseableListener) listener).onClose();
    }
}
