package app.ble;

import androidx.fragment.app.f_2;
import app.channel.FragmentAware;

public final class ProxyFragment extends f_2 implements FragmentAware {
    /**
     * Hands the listener unchanged to the base fragment constructor.
     */
    public ProxyFragment(CommSession.CommListener listener) {
        super(listener);
    }
}
