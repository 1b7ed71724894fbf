/*
 * Declares a promise-based view of a Bluetooth GATT connection. Each request, such as connecting,
 * MTU negotiation, service discovery or characteristic and descriptor reads and writes, returns a
 * Promise instead of taking a callback. Unsolicited events (characteristic changes,
 * connection-state changes, MTU changes) arrive through Observables, and getGatt exposes the
 * underlying BluetoothGatt.
 */
package net.dalsalix.mc.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;

import androidx.annotation.RequiresApi;

import net.dalsalix.mc.concurrent.Promise;
import net.dalsalix.mc.utils.Observable;

public interface AsyncBluetoothDevice {
    Promise<Void> connectAsync(Context context);
    Promise<Void> disconnectAsync();

    Promise<Integer> requestMtuAsync(int mtuSize);

    /**
     * The annotation restricts callers to API level 21 or higher.
     */
    @RequiresApi(21)
    Promise<Boolean> requestConnectionPriorityAsync(int connectionPriority);

    Promise<Void> discoverServicesAsync();
    Promise<Void> writeCharacteristicAsync(BluetoothGattCharacteristic characteristic);
    Promise<BluetoothGattCharacteristic> readCharacteristicAsync(BluetoothGattCharacteristic characteristic);
    Promise<Void> writeDescriptorAsync(BluetoothGattDescriptor descriptor);
    Promise<BluetoothGattDescriptor> readDescriptorAsync(BluetoothGattDescriptor descriptor);

    Observable<BluetoothGattCharacteristic> getOnCharacteristicChanged();
    Observable<Integer> getOnConnectionStateChanged();
    Observable<Integer> getOnMtuSizeChangedChanged();

    BluetoothGatt getGatt();
}
