/*
 * Carries a bridge evaluation result to a waiting thread: onResult copies its values into
 * caller-supplied one-element arrays and then releases the latch.
 */
package app.beacon3;

import java.util.concurrent.CountDownLatch;

import app.bridge.HubeaJsBridge;

public final class EvaluationCallback implements HubeaJsBridge.Callback {
public final int[] retCode;
public final Object[] retData;
public final boolean[] retValue;
public final Object[] newCallBack;
public final CountDownLatch countDownLatch;

public EvaluationCallback(final int[] a, final Object[] b, final boolean[] c, final Object[] d, final CountDownLatch eLatch) {
    retCode = a;
    retData = b;
    retValue = c;
    newCallBack = d;
    countDownLatch = eLatch;
}

@Override
public final void onResult(final int code, final Object data, final boolean value, final Object callBack) {
    retCode[0] = code;
    retData[0] = data;
    retValue[0] = value;
    newCallBack[0] = callBack;
    countDownLatch.countDown();
}
}
