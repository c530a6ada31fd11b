package app.bridge;

import app.localdata.LocalDataManager;

import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Saves data under a generated "post: ..." key in storage scope 0, regardless of fragment or scan.
 */
public final class PostTask implements Runnable {
    public final String label;
    public final String data;
    public final HubeaJsBridge.Callback cb;
    public final int cbid;
    public final Object tag;

    private static final AtomicInteger SEQ = new AtomicInteger();

    public PostTask(String s, String d, HubeaJsBridge.Callback c, int i, Object t) {
        label = s;
        data = d;
        cb = c;
        cbid = i;
        tag = t;
    }

    @Override
    public final void run() {
        long milli_tm = new Date().getTime();
        int idx = (SEQ.getAndIncrement() & 0x7fffffff) % 1000;
        // The key joins the label, the current time in ms and a running index, e.g. "post: log
        // 123456 000". Posts with the same label in one millisecond get different indexes.
        String skey = String.format("post: %s %d %03d", label, milli_tm, idx);

        int c = 0;
        boolean success = LocalDataManager.getInstance(AppConfig.context).
                putStorage(c, skey, (data != null) ? data : "");

        if (cb != null) {
            Object r = success ? Boolean.TRUE : Boolean.FALSE;
            cb.onResult(cbid, r, success, tag);
        }
    }
}
