/*
 * Looks up characteristics of one GATT service by UUID string, singly or as a map keyed by
 * requested UUIDs.
 */
package net.dalsalix.mc.ble;

import java.util.Map;

import net.dalsalix.mc.concurrent.Promise;

/**
 * OS-agnostic interface for bluetooth services.
 */
public interface GenericBluetoothGattService
{
    Promise<Map<String, GenericBluetoothGattCharacteristic>> getCharacteristicsAsync(
        String[] uuids);

    Promise<GenericBluetoothGattCharacteristic> getCharacteristicAsync(String uuid);
}
