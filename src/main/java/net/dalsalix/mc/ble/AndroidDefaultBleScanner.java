/*
 * Scans for BLE advertisements carrying the target service UUID through the platform
 * BluetoothLeScanner, and wraps each match as a scan result for the caller's callback.
 * startScanInner builds settings from the scan mode, checks location permission, replaces any
 * running scan and registers a ScanCallback. stopScanInner reports every still-tracked first-match
 * device as lost and then stops the platform scan. The address map and scanCallback are shared by
 * these two methods and the callback, so a restart or stop also sends any pending lost events.
 */
package net.dalsalix.mc.ble;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.ParcelUuid;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.dalsalix.mc.error.TkException;
import net.dalsalix.mc.model.TkErrorDescriptor;
import net.dalsalix.mc.utils.Log;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class AndroidDefaultBleScanner extends AndroidBleScanner
{

    // --------------------------------------------------------------------------------------------

    private static final String TAG = AndroidDefaultBleScanner.class.getSimpleName();

    private static boolean DEBUG = false;

    // --------------------------------------------------------------------------------------------

    private ScanCallback scanCallback;
    /**
     * Address of each device reported as a first match, mapped to the callback that saw it, until
     * a MATCH_LOST result or stopScanInner sends its onDeviceLost; a repeated first match for the
     * same address overwrites the entry.
     */
    private Map<String, ScanResultCallback> discoveredDeviceAddressesWaitingForLostEvent = new HashMap<>();

    // --------------------------------------------------------------------------------------------

    public AndroidDefaultBleScanner(Context context, BluetoothManager bluetoothManager, UUID targetServiceId)
    {
        super(context, bluetoothManager, targetServiceId);
    }

    // --------------------------------------------------------------------------------------------

    private ScanSettings buildScanSettings(ScanMode scanMode)
    {
        int androidScanMode;
        // Foreground maps to low-latency scanning and Background to low-power scanning; any other
        // ScanMode value throws UnsupportedOperationException before a scan starts, so no callback
        // is registered.
        switch (scanMode)
        {
            case Foreground:
                androidScanMode = ScanSettings.SCAN_MODE_LOW_LATENCY;
                break;
            case Background:
                androidScanMode = ScanSettings.SCAN_MODE_LOW_POWER;
                break;
            default:
                throw new UnsupportedOperationException();
        }

        return new ScanSettings.Builder()
                .setScanMode(androidScanMode)
                .build();
    }

    // --------------------------------------------------------------------------------------------

    @Override
    protected void startScanInner(ScanMode scanMode, ScanResultCallback scanResultCallback)
    {
        ScanSettings scanSettings = buildScanSettings(scanMode);
        // A single filter on the target service UUID, so only advertisements that list that
        // service reach the callback.
        List<ScanFilter> filters = Collections.singletonList(
                new ScanFilter.Builder().setServiceUuid(new ParcelUuid(getServiceUUID())).build());

        // From API 23 the coarse-location permission is checked first; without it a TkException is
        // thrown before the scanner is fetched or any existing scan is touched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission(
                        getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED)
        {
            throw new TkException(new TkErrorDescriptor(
                    "PermissionDenied",
                    "Permission ACCESS_COARSE_LOCATION is required", null));
        }

        BluetoothLeScanner bluetoothLeScanner = getBluetoothLeScanner();
        // With no adapter, or no LE scanner from it, only an info log is written and no scan
        // starts.
        if (bluetoothLeScanner == null)
        {
            Log.i(TAG, "Couldn't get BluetoothLeScanner");
            return;
        }

        // stopScanInner also sends lost events for tracked devices and clears the map, so a
        // restart begins with no pending first matches.
        if (this.scanCallback != null)
        {
            // We're already scanning, but were forced to perform another start.
            // Just stop this scan, and start a new one.
            stopScanInner();
            this.scanCallback = null;
        }

        this.scanCallback = new ScanCallback()
        {
            @Override
            public void onBatchScanResults(List<ScanResult> results)
            {
                super.onBatchScanResults(results);
                Log.w(TAG, "onBatchScanResults");
            }

            @Override
            public void onScanResult(int callbackType, ScanResult result)
            {
                super.onScanResult(callbackType, result);
                if (null == result)
                {
                    if (DEBUG) Log.d(TAG, "scan result was null");
                    return;
                }

                BluetoothDevice device = result.getDevice();

                // A FIRST_MATCH result records its address and then falls through to be delivered
                // like an ALL_MATCHES one; for example, type FIRST_MATCH gives one map entry plus
                // one onScanResult with FirstAndLastMatch.
                switch (callbackType)
                {
                    case ScanSettings.CALLBACK_TYPE_FIRST_MATCH:
                        AndroidDefaultBleScanner.this.discoveredDeviceAddressesWaitingForLostEvent.put(
                                result.getDevice().getAddress(), scanResultCallback);
                        // Fall through
                    case ScanSettings.CALLBACK_TYPE_ALL_MATCHES:
                        ScanRecord scanRecord = result.getScanRecord();
                        // Results that lack a device or a scan record are dropped without a
                        // callback.
                        if (device == null || scanRecord == null)
                        {
                            if (DEBUG) Log.d(TAG, "device or scanRecord was null");
                            return;
                        }

                        // The result carries the device address, RSSI and raw scan record bytes;
                        // buildGenericDevice runs only if the consumer calls getDevice.
                        scanResultCallback.onScanResult(
                            new AbstractGenericScanResult(
                                device.getAddress(), result.getRssi(), scanRecord.getBytes())
                            {
                                @Override
                                protected GenericAsyncBluetoothDevice buildDevice()
                                {
                                    return AndroidDefaultBleScanner.this.buildGenericDevice(device);
                                }
                            },
                            translateCallbackType(callbackType));

                        break;

                    // The address is removed from the map before notifying, so stopScanInner will
                    // not report this device lost a second time.
                    case ScanSettings.CALLBACK_TYPE_MATCH_LOST:
                        String address = result.getDevice().getAddress();
                        AndroidDefaultBleScanner.this.discoveredDeviceAddressesWaitingForLostEvent.remove(address);
                        scanResultCallback.onDeviceLost(address);
                        break;
                }
            }

            @Override
            public void onScanFailed(int errorCode)
            {
                super.onScanFailed(errorCode);
                // Failures are only logged: the caller's callback gets no notice and scanCallback
                // stays set.
                Log.w(TAG, "Scanning failed with error code " + errorCode + ".");
            }
        };

        bluetoothLeScanner.startScan(filters, scanSettings, this.scanCallback);
    }

    /**
     * FIRST_MATCH becomes FirstAndLastMatch because such addresses are tracked for a later
     * onDeviceLost; MATCH_LOST is handled without this method, and any other value throws.
     */
    private CallbackType translateCallbackType(int callbackType)
    {
        switch (callbackType)
        {
            case ScanSettings.CALLBACK_TYPE_ALL_MATCHES:
                return CallbackType.AllMatches;
            case ScanSettings.CALLBACK_TYPE_FIRST_MATCH:
                return CallbackType.FirstAndLastMatch;
            default:
                throw new UnsupportedOperationException("Unexpected callback type " + callbackType);
        }
    }

    @Nullable
    private BluetoothLeScanner getBluetoothLeScanner()
    {
        // Returns null when there is no adapter, or when the adapter gives no LE scanner.
        BluetoothLeScanner bluetoothLeScanner = null;
        BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();

        if (bluetoothAdapter != null)
        {
            bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
        }
        return bluetoothLeScanner;
    }

    @Override
    protected void stopScanInner()
    {
        BluetoothLeScanner bluetoothLeScanner = getBluetoothLeScanner();
        // Without a scanner the method returns before sending lost events, so the map and
        // scanCallback keep their contents.
        if (bluetoothLeScanner == null)
        {
            Log.i(TAG, "Couldn't get BluetoothLeScanner");
            return;
        }

        try
        {
            // Each tracked device is reported lost to the callback that first saw it, then the map
            // is cleared.
            for (Map.Entry<String, ScanResultCallback> entry : this.discoveredDeviceAddressesWaitingForLostEvent.entrySet())
            {
                entry.getValue().onDeviceLost(entry.getKey());
            }

            this.discoveredDeviceAddressesWaitingForLostEvent.clear();
        }
        finally
        {
            // Runs in finally so the platform scan is stopped even if a consumer's onDeviceLost
            // throws; scanCallback is cleared even when stopScan fails, so the next start
            // registers a fresh callback.
            if (this.scanCallback != null)
            {
                // Stop the scan of the current callback; failures are only logged.
                try
                {
                    bluetoothLeScanner.stopScan(this.scanCallback);
                }
                catch (Exception e)
                {
                    Log.e(TAG, "Couldn't stop scanning.", e);
                }
                this.scanCallback = null;
            }
        }
    }
}
