package app.ble;

import listener.EventListener;
import listener.FragmentAware;

/**
 * Dispatch for the count-15 event. A t that is not FragmentAware throws ClassCastException.
 */
public final class CacheClearTaskA implements CallbackList.PairConsumer {

    @Override
    public final void accept(Object o, Object t) {
        // 事件通知
        final EventListener listener = (EventListener) o;
        final FragmentAware fragment = (FragmentAware) t;

        listener.onEvent();
    }
}
