/*
 * Builds the BLE scanner for the running Android version from the context's BluetoothManager
 * service and the target service UUID. It returns null when that service is missing or the API
 * level is below 18; from 21 it uses the BluetoothLeScanner-based scanner, and for 18 to 20 the
 * legacy LE-scan one.
 */
package net.dalsalix.mc.ble;

import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;

import java.util.UUID;

public class AndroidBleScannerFactory implements BleScannerFactory
{

    private final Context context;
    private final UUID serviceUUID;

    public AndroidBleScannerFactory(Context context, UUID serviceUUID)
    {
        this.context = context;
        this.serviceUUID = serviceUUID;
    }

    @Override
    public BleScanner build()
    {
        BluetoothManager bluetoothManager = (BluetoothManager)this.context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null)
        {
            return null;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            return new AndroidDefaultBleScanner(this.context, bluetoothManager, this.serviceUUID);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            return new AndroidJellyBeanBleScanner(this.context, bluetoothManager, this.serviceUUID);
        }

        return null;
    }
}
