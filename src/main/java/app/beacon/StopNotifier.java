package app.beacon;

import android.os.Handler;

import app.beacon3.BeaconManager.ListenerAdapter;
import app.beacon3.CacheUpdateRunnable;

/** BLE 스캔 작업이 중단되었음을 알리기 위한 러너블 객체. */
public final class StopNotifier implements Runnable {

    /** 스캔 소유자 */
    public final ScanManager.ScanOwner owner;

    /** 중단원인 */
    public final int code;

    /**
     * 러너블을 생성
     *
     * @param volume    스캔 소유자.
     * @param code      중단원인.
     */
    public StopNotifier(ScanManager.ScanOwner volume, int code) {
        owner = volume;
        this.code = code;
    }

    /** @see Runnable#run() */
    @Override
    public void run() {

        // The owner must be a ListenerAdapter. The stop is posted with the reason as code and a
        // null entry, while results carry code 0 and an entry.
        final ListenerAdapter volume = (ListenerAdapter) this.owner;

        Handler handler = volume.outer.handler;
        Runnable runner = new CacheUpdateRunnable(volume, code, null);

        handler.post(runner);
    }
}
