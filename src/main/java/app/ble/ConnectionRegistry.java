/*
 * Keeps a process-wide set of soft references to PairingSession objects and finds a session by
 * device, UUID or address bytes. Each lookup first calls setContext, which empties the set
 * whenever a different context is passed. It then walks a copy of the set, removes references
 * whose session has been cleared, and returns the first live match, or null if nothing matches.
 */
package app.ble;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

public final class ConnectionRegistry {
    public static Context context = null;
    /**
     * Single calls on the set are synchronized; the lookups walk a copy, so they can remove
     * entries from this set during the loop without a ConcurrentModificationException.
     */
    public static final Set<SoftReference<PairingSession>> sessions =
            Collections.synchronizedSet(new HashSet<SoftReference<PairingSession>>());

    // Drops all known sessions when the context changes.
    public static void setContext(Context context) {
        // context must not be null, since equals is called on it; while the stored context is
        // still null the comparison fails, so the first call stores it.
        if (!context.equals(ConnectionRegistry.context)) {
            sessions.clear();
            ConnectionRegistry.context = context;
        }
    }

    public static PairingSession findByDevice(Context context, BluetoothDevice device) {
        PairingSession cn;
        setContext(context);
        Iterator<SoftReference<PairingSession>> it = new HashSet<SoftReference<PairingSession>>(sessions).iterator();
        while (true) {
            if (!it.hasNext()) {
                // cn is reset here because the last reference examined may have held a
                // non-matching session.
                cn = null;
                break;
            }
            SoftReference<PairingSession> ref = it.next();
            cn = ref.get();
            if (cn == null) {
                // A cleared soft reference means the session was garbage collected, so the entry
                // is pruned and the search goes on.
                sessions.remove(ref);
            } else if (device.equals(cn.settings.device)) {
                break;
            }
        }
        return cn;
    }

    public static PairingSession findByUuid(Context context, UUID uuid) {
        PairingSession cn;
        setContext(context);
        Iterator<SoftReference<PairingSession>> it = new HashSet<SoftReference<PairingSession>>(sessions).iterator();
        while (true) {
            if (!it.hasNext()) {
                cn = null;
                break;
            }
            SoftReference<PairingSession> ref = it.next();
            cn = ref.get();
            if (cn == null) {
                sessions.remove(ref);
            } else {
                // A null uuid never matches, so findByUuid with null only prunes cleared entries
                // and returns null.
                boolean a = uuid != null && cn.getUuid().equals(uuid);
                if (a) {
                    break;
                }
            }
        }
        return cn;
    }

    public static PairingSession findByAddress(Context context, byte[] address) {
        PairingSession cn;
        setContext(context);
        Iterator<SoftReference<PairingSession>> it = new HashSet<SoftReference<PairingSession>>(sessions).iterator();
        while (true) {
            if (!it.hasNext()) {
                cn = null;
                break;
            }
            SoftReference<PairingSession> ref = it.next();
            cn = ref.get();
            if (cn == null) {
                sessions.remove(ref);
            } else if (java.util.Arrays.equals(address, cn.getAddressBytes())) {
                break;
            }
        }
        return cn;
    }
}
