/*
 * A started, non-bindable Service with no work of its own. START_STICKY asks the system to
 * recreate it after a kill, and onBind returns null.
 */
package jp.co.belsabex.mybeaconlauncher.hubea;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.Objects;

public class BeaconSearchService extends Service {
    @Override
    public final void onCreate() {
        super.onCreate();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    @Override
    public final IBinder onBind(Intent intent) {
        Objects.toString(intent);
        return null;
    }
}
