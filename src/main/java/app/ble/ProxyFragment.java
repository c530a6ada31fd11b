/*
 * Event object whose source is a CommWorker listener, marked FragmentAware.
 */
package app.ble;

import listener.FragmentAware;

public final class ProxyFragment extends java.util.EventObject implements FragmentAware {
    public ProxyFragment(CommWorker.CommListener listener) {
        super(listener);
    }
}
