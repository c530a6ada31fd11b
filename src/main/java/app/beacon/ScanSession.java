/*
 * Scan session contract: start with a listener and monitor parameters, query, pause and resume
 * scanning, and request a scan whose list result arrives through ListCallback.
 */
package app.beacon;

import app.beacon3.BeaconManager.MonitorParams;
import app.core.BinderProvider;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public interface ScanSession extends BinderProvider {
    int startWith(ScanListener scanListener, MonitorParams monitorParams);

    boolean isScanning();

    void pause();

    void resume();

    void requestScan(ArrayList arrayList, HashSet hashSet, ListCallback listCallback);

    interface ListCallback<T extends List> {
        void onListResult(int i, T t);
    }
}
