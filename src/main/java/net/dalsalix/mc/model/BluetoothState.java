package net.dalsalix.mc.model;

/**
 * State of bluetooth.
 */
public enum BluetoothState
{
    /**
     * NoBLE: Device does not support Bluetooth LE.
     */
    NO_BLE,

    /**
     * Disabled: Bluetooth LE is supported, but is currently disabled.
     */
    BLUETOOTH_DISABLED,

    /**
     * ENABLED: Bluetooth LE is supported, and is currently enabled.
     */
    BLUETOOTH_ENABLED;
}
