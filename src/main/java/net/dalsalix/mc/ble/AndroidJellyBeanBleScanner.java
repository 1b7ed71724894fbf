/*
 * Scans for BLE devices through the legacy BluetoothAdapter LE-scan API and passes each
 * advertisement with a non-empty scan record to the caller's callback as an AllMatches result.
 * startScanInner replaces any running scan and starts a new one with the stored scanCallback,
 * which stopScanInner later hands to stopLeScan. No device-lost events are produced here.
 */
package net.dalsalix.mc.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;

import androidx.annotation.RequiresApi;

import java.util.UUID;

import net.dalsalix.mc.utils.Log;

/**
 * Android BLE scanning implementation for Android version
 * JellyBeanMR2 or above.
 */
@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public class AndroidJellyBeanBleScanner extends AndroidBleScanner
{

    private static final String TAG = AndroidJellyBeanBleScanner.class.getSimpleName();

    // --------------------------------------------------------------------------------------------

    private BluetoothAdapter.LeScanCallback scanCallback;

    // --------------------------------------------------------------------------------------------

    public AndroidJellyBeanBleScanner(Context context, BluetoothManager bluetoothManager, UUID serviceUUID)
    {
        super(context, bluetoothManager, serviceUUID);
    }

    // --------------------------------------------------------------------------------------------

    @Override
    protected void startScanInner(ScanMode scanMode, ScanResultCallback scanResultCallback)
    {
        // 'scanMode' is not used on JellyBean.

        BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
        // No adapter means no scan starts and no callback is stored.
        if (bluetoothAdapter == null)
        {
            return;
        }

        // The running scan is stopped while its callback is still stored, so stopLeScan receives
        // the old callback before the new one replaces it.
        if (this.scanCallback != null)
        {
            // We're already scanning, but were forced to perform another start.
            // Just stop this scan, and start a new one.
            stopScanInner();
            this.scanCallback = null;
        }

        // startLeScan is given no service UUIDs, so results are not filtered by the target
        // service.
        this.scanCallback = (final BluetoothDevice device, int rssi, byte[] scanRecord) ->
        {
            // Advertisements with a null or empty scan record are ignored.
            if (scanRecord == null || scanRecord.length == 0) return;

            // Notify via event.
            scanResultCallback.onScanResult(
                new AbstractGenericScanResult(device.getAddress(), rssi, scanRecord)
                {
                    @Override
                    protected GenericAsyncBluetoothDevice buildDevice()
                    {
                        return AndroidJellyBeanBleScanner.this.buildGenericDevice(device);
                    }
                },
                // Will send every advertisement.
                CallbackType.AllMatches);
        };

        bluetoothAdapter.startLeScan(this.scanCallback);
    }

    @Override
    protected void stopScanInner()
    {
        BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
        if (bluetoothAdapter == null)
        {
            return;
        }

        try
        {
            // Stops with whatever callback is stored; failures are logged at debug level only.
            bluetoothAdapter.stopLeScan(this.scanCallback);
        }
        catch (Exception e)
        {
            Log.d(TAG, "Couldn't stop scanning.", e);
        }
    }
}
