/*
 * Wraps a platform GATT characteristic so it can be handed out through the OS-agnostic interface,
 * with each accessor delegating straight to the wrapped object. getInner lets
 * GenericAsyncBluetoothDeviceOSImpl unwrap it again for writes and notification setup.
 */
package net.dalsalix.mc.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Build;

/**
 * Implementation of <see cref="GenericBluetoothGattCharacteristic" /> on top of <see cref="BluetoothGattCharacteristic" />.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class GenericBluetoothGattCharacteristicOSImpl
    implements GenericBluetoothGattCharacteristic
{
    private final BluetoothGattCharacteristic inner;

    public GenericBluetoothGattCharacteristicOSImpl(final BluetoothGattCharacteristic inner)
    {
        this.inner = inner;
    }

    @Override
    public String getUuid()
    {
        // The UUID is returned in its standard string form, the same form UUID.fromString parses
        // in the device's lookups.
        return this.inner.getUuid()
            .toString();
    }

    @Override
    public byte[] getValue()
    {
        return this.inner.getValue();
    }

    @Override
    public void setValue(byte[] value)
    {
        this.inner.setValue(value);
    }

    @Override
    public void setWriteType(boolean requireAck)
    {
        // true selects WRITE_TYPE_DEFAULT, a write the remote device acknowledges; false selects
        // WRITE_TYPE_NO_RESPONSE, sent without acknowledgement.
        this.inner.setWriteType(
            requireAck
                ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
    }

    public BluetoothGattCharacteristic getInner()
    {
        return this.inner;
    }
}
