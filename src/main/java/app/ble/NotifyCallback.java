/*
 * Dispatch callback that casts its target to LinkListener and calls onNotify, passing no data.
 */
package app.ble;

import link.ByteSource;
import link.LinkListener;

public final class NotifyCallback implements CallbackList.PairConsumer {
    public NotifyCallback(int i, ByteArrayHolder message) {
    }

    @Override
    public final void accept(Object dst, Object ev) {
        LinkListener listener = (LinkListener) dst;
        ByteSource data = (ByteSource) ev;
        listener.onNotify();
    }
}
