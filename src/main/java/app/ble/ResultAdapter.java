package app.ble;

import app.bind.ServiceHandle;

// Releases each handle it is given.
public final class ResultAdapter implements CallbackList.PairConsumer {

    public ResultAdapter() {
    }

    @Override
    public final void accept(Object device, Object handle) {
        ((ServiceHandle) device).release();
    }
}
