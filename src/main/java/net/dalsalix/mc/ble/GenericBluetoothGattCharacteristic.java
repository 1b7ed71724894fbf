package net.dalsalix.mc.ble;

/**
 * OS-agnostic interface for bluetooth characteristics.
 */
public interface GenericBluetoothGattCharacteristic
{
    String getUuid();

    byte[] getValue();

    void setValue(byte[] value);

    /**
     * true asks for acknowledged writes, false for writes without response.
     */
    void setWriteType(boolean requireAck);
}
