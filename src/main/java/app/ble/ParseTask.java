package app.ble;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

// Fetches the devices in the background and reports the result to the listener.
public final class ParseTask implements Runnable {
    public final BleScanner2 parser;
    public final List items;
    public final Set keys;
    public final app.beacon.ScanSession.ListCallback listener;

    public ParseTask(BleScanner2 parser, ArrayList items, HashSet keys, app.beacon.ScanSession.ListCallback cb) {
        this.parser = parser;
        this.items = items;
        this.keys = keys;
        this.listener = cb;
    }

    @Override
    public final void run() {
        app.beacon.ScanSession.ListCallback cb = this.listener;
        BleScanner2.ScanBatch result;
        try {
            result = BleScanner2.fetchDevices(this.parser.context, this.items, this.keys);
        } catch (Throwable t) {
            BluetoothUtils.logError(t);
            cb.onListResult(-1, null);
            return;
        }
        // The listener is called once with the fetched result; a failed fetch reports -1 and a
        // null list instead.
        cb.onListResult(result.status, result.devices);
    }
}
