/*
 * Builds Android BLE scanners for a given advertised service UUID. It wraps the platform scanner
 * in a BleScannerAdapter that forwards detections to the caller's callback.
 */
package net.dalsalix.mc.manager;

import android.bluetooth.BluetoothManager;
import android.content.Context;

import java.util.UUID;

import net.dalsalix.mc.ble.AndroidBleScannerFactory;
import net.dalsalix.mc.ble.BleScanner;
import net.dalsalix.mc.ble.BleScannerAdapter;
import net.dalsalix.mc.ble.IBleScanner;

public class BleLockManagerHelperOSImpl implements BleLockManagerHelper {
    private final static String TAG = BleLockManagerHelperOSImpl.class.getSimpleName();

    private final Context context;

    public BleLockManagerHelperOSImpl(Context context) {
        this.context = context;
    }

    @Override
    public IBleScanner createScanner(String advertisedServiceUuid, OnDeviceDetected callback) {
        // UUID.fromString throws IllegalArgumentException for text that is not in UUID form, so
        // the argument must be a UUID string.
        AndroidBleScannerFactory factory = new AndroidBleScannerFactory(context, UUID.fromString(advertisedServiceUuid));

        BleScanner androidBleScanner = factory.build();
        // The factory can yield no scanner; null is passed through, and callers must handle it.
        if (null == androidBleScanner) {
            return null;
        }

        return new BleScannerAdapter(androidBleScanner, callback);
    }

    private BluetoothManager getBluetoothManager() {
        return (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    }
}
