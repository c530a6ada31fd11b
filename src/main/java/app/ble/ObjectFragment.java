package app.ble;

import androidx.fragment.app.f_2;
import app.service.FragmentMarker;

public final class ObjectFragment extends f_2 implements FragmentMarker {
    /**
     * Hands the given object unchanged to the base fragment constructor.
     */
    public ObjectFragment(Object pair) {
        super(pair);
    }
}
