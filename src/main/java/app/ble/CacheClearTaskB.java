package app.ble;

import listener.EventListener;
import listener.FragmentAware;

/**
 * Dispatch for each event of count 1–4. A t that is not FragmentAware throws ClassCastException.
 */
public final class CacheClearTaskB implements CallbackList.PairConsumer {

    @Override
    public final void accept(Object o, Object t) {
        // 事件通知
        final EventListener listener = (EventListener) o;
        final FragmentAware fragment = (FragmentAware) t;

        listener.onEvent();
    }
}
