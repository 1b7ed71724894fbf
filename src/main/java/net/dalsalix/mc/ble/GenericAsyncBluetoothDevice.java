package net.dalsalix.mc.ble;

import net.dalsalix.mc.concurrent.Promise;
import net.dalsalix.mc.utils.Observable;

/**
 * Device API built on generic characteristic and service types instead of Android classes. Unlike
 * AsyncBluetoothDevice, connectAsync takes no Context.
 */
public interface GenericAsyncBluetoothDevice
{
    /**
     * Connects to the device.
     */
    Promise<Void> connectAsync();

    /**
     * Disconnects from the device.
     */
    Promise<Void> disconnectAsync();

    /**
     * Initiates service discovery.
     */
    Promise<Void> discoverServicesAsync();

    /**
     * Writes data to a characteristic.
     */
    Promise<Void> writeCharacteristicAsync(GenericBluetoothGattCharacteristic characteristic);

    /**
     * Callback for characteristic changes.
     */
    Observable<GenericBluetoothGattCharacteristic> getOnCharacteristicChanged();

    /**
     * Callback for mtu size changes.
     */
    Observable<Integer> getOnMtuSizeChanged();

    /**
     * Callback for the disconnect event.
     */
    Observable<Void> getOnConnectionLost();

    /**
     * Enables a given characteristic to generate changed events.
     */
    Promise<Void> enableCharacteristicNotificationAsync(GenericBluetoothGattCharacteristic characteristic);

    /**
     * Gets a UUID-identified service reference.
     */
    GenericBluetoothGattService getService(String uuid);

    /**
     * Requests a new MTU size.
     */
    Promise<Integer> requestMtuAsync(int mtu);

    /**
     * Requests a connection priority.
     */
    Promise<Void> requestConnectionPriorityAsync(ConnectionPriority priority);

    /**
     * Specifies several connection priorities.
     */
    enum ConnectionPriority
    {
        /**
         * Declared from highest to lowest, so ordinal() is 0 for High and 2 for Low.
         */
        High,
        Medium,
        Low
    }

}
