/*
 * Wraps a Callable<String> as a DeliveryTask whose perform step runs it synchronously on the
 * calling thread. The constructor accepts a BleDevice, which must therefore be assignable to
 * Callable<String>.
 */
package app.parcel;

import java.util.concurrent.Callable;

// ======================================================================================================================================
/**
 * CallableTask.java
 */
public final class CallableTask extends DeliveryTask {
    public final Callable<String> callable;
    public CallableTask(BleDevice callable) {
        super(false, null, null);
        this.callable = callable;
    }
    // //////////////////////////////////////////////////////////////////////////////////////////////
    // override
    // //////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public final void perform() {
        String str;
        // Checked exceptions from call are rethrown as an unchecked RuntimeException that keeps
        // the cause, since perform declares no exceptions.
        try {
            str = this.callable.call();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
