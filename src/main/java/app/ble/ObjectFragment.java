/*
 * Event object that carries any source object and is marked FragmentMarker.
 */
package app.ble;

import app.service.FragmentMarker;

public final class ObjectFragment extends java.util.EventObject implements FragmentMarker {
    public ObjectFragment(Object pair) {
        super(pair);
    }
}
