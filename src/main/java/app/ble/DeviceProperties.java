/*
 * Gives a device a value identity: equals needs the same type and a deep, content-wise match of
 * variant, group and id, and hashCode mixes the same four fields. The settings constructor takes
 * the name as group, the payload's hex text as id and a null variant.
 */
package app.ble;

import java.util.Arrays;

/**
 * Identity of a device for ScanManager.isDuplicate: variant (null matches any), group, id and type. Built from a
 * session's settings.
 */
public final class DeviceProperties {
    /**
     * The only mutable field: change it only before the object is used as a hash key.
     */
    public Object variant;
    public final Object group;
    public final Object id;
    public final int type;

    public DeviceProperties(Object variant, Object group, Object id, int type) {
        this.variant = variant;
        this.group = group;
        this.id = id;
        this.type = type;
    }

    public DeviceProperties(DeviceState settings) {
        this(null, settings.name, BluetoothUtils.bytesToHex(settings.payload), settings.type);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof DeviceProperties)) {
            return false;
        }
        DeviceProperties that = (DeviceProperties) other;
        return this.type == that.type && Arrays.deepEquals(new Object[]{this.variant, this.group, this.id},
                new Object[]{that.variant, that.group, that.id});
    }

    @Override
    public int hashCode() {
        return Arrays.deepHashCode(new Object[]{this.variant, this.group, this.id}) * 31 + this.type;
    }
}
