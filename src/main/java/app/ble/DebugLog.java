/*
 * Sets up a ChunkedTransfer with fixed code lists: three extra codes, two build codes and an empty
 * plain code list.
 */
package app.ble;

public final class DebugLog extends ChunkedTransfer {

    public DebugLog(PairingSession device) {
        super(device);
    }

    @Override
    public final int[] getExtraCodes() {
        return new int[]{61447, 61448, 61456};
    }

    @Override
    public final int[] getCodes() {
        return new int[0];
    }

    @Override
    public final int[] buildCodes() {
        return new int[]{61447, 61448};
    }
}
