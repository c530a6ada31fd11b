/*
 * Dispatch callback that hands the event, cast to ByteSource, to the LinkListener target's onData.
 */
package app.ble;

import link.ByteSource;
import link.LinkListener;

public final class ResponseCallback implements CallbackList.PairConsumer {
    public ResponseCallback() {
    }

    @Override
    public final void accept(Object dst, Object ev) {
        ((LinkListener) dst).onData((ByteSource) ev);
    }
}
