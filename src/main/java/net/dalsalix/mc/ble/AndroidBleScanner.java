package net.dalsalix.mc.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;

import java.util.UUID;

import net.dalsalix.mc.concurrent.Async;
import net.dalsalix.mc.concurrent.CancellationToken;
import net.dalsalix.mc.concurrent.CancellationTokenSource;
import net.dalsalix.mc.concurrent.Promise;
import net.dalsalix.mc.concurrent.PromiseSource;
import net.dalsalix.mc.utils.Log;
import net.dalsalix.mc.utils.ObserverRegistration;

/**
 * Abstract BleScanner implementation which forms the basis for
 * lollipop-and-above, and anything-below-lollipop, scanners.
 *
 * The scan process looks like this:
 *  1. Call scan().
 *  2. scan() chains scanAsync() after any previous scan. scanAsync() adds
 *     a handler to listen on Bluetooth state change events and calls
 *     startScanInner() if Bluetooth is already on. scan() returns an
 *     ObserverRegistration object, which the user can use to stop
 *     scanning.
 *  3. startScanInner() starts scanning. It is implemented in
 *     derived classes.
 *  4. Whenever a compatible Bluetooth device is discovered, the
 *     resulting object is passed to the caller's ScanResultCallback.
 *  5. When the user wants to stop the scan, s/he closes the
 *     ObserverRegistration, which cancels the scan, calls stopScanInner()
 *     and removes the state change handler.
 */
public abstract class AndroidBleScanner implements BleScanner
{

    // --------------------------------------------------------------------------------------------

    private static final String TAG = AndroidBleScanner.class.getSimpleName();

    /**
     * Static, so it is shared by all scanners and set through enableDebugLogging(). Subclasses
     * keep their own separate flag.
     */
    private static boolean DEBUG = false;

    private final Context context;
    private final BluetoothManager bluetoothManager;
    private final UUID serviceUUID;

    /**
     * Non-null while a registration returned by scan() is still open. It blocks a second scan()
     * until that registration is closed.
     */
    private CancellationToken currentScanCancellationToken;
    /**
     * Tail of the chain of scans. A new scan starts only after this promise settles, so the
     * previous scan has already stopped and unregistered its receiver.
     */
    private Promise<Void> currentScan;

    // --------------------------------------------------------------------------------------------

    protected abstract void startScanInner(
            ScanMode scanMode, ScanResultCallback scanResultCallback);

    protected abstract void stopScanInner();

    // --------------------------------------------------------------------------------------------

    public AndroidBleScanner(Context context, BluetoothManager bluetoothManager, UUID targetServiceId)
    {
        this.context = context;
        this.bluetoothManager = bluetoothManager;
        this.serviceUUID = targetServiceId;
    }

    // --------------------------------------------------------------------------------------------

    private Promise<Void> scanAsync(ScanMode scanMode,
                                    ScanResultCallback scanResultCallback,
                                    CancellationToken scanCancellationToken)
    {
        // Lives for one scan. It restarts scanning when Bluetooth comes on and stops it while
        // Bluetooth is turning off. Nothing more is done once the state reaches STATE_OFF.
        BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                final String action = intent.getAction();
                if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED))
                {
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    switch (state)
                    {
                        case BluetoothAdapter.STATE_OFF:
                            if (DEBUG) Log.d(TAG, "Bluetooth is off now");
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            if (DEBUG) Log.d(TAG, "Turning Bluetooth off");
                            stopScanInner();
                            break;
                        case BluetoothAdapter.STATE_ON:
                            if (DEBUG) Log.d(TAG, "Bluetooth is on now");
                            startScanInner(scanMode, scanResultCallback);
                            break;
                        case BluetoothAdapter.STATE_TURNING_ON:
                            if (DEBUG) Log.d(TAG, "Turning Bluetooth on now");
                            break;
                        default:
                            break;
                    }
                }
            }
        };

        // The receiver is registered before isEnabled() is checked, so a switch-on between the two
        // is not missed. If both fire, startScanInner() runs twice, and subclasses handle that by
        // stopping the earlier scan first.
        return Async.first(() ->
                {
                    // * Register for state change notifications.
                    this.context.registerReceiver(
                            broadcastReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

                    // * Activate the scan if Bluetooth is already turned on.
                    // It might turn on while we're scanning, which is handled above.
                    BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
                    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled())
                    {
                        startScanInner(scanMode, scanResultCallback);
                    }
                })
                .continueAsyncOnUi(unused ->
                {
                    // * Wait until the scan is cancelled.
                    PromiseSource<Void> promiseSource = new PromiseSource<>();
                    // This promise completes only on cancellation, which holds the chain here for
                    // the whole scan. Stopping and unregistering follow after it.
                    scanCancellationToken.register(() -> promiseSource.setResult(null));
                    return promiseSource.getPromise();
                })
                .continueOnUi(unused ->
                {
                    // * Stop the scan
                    stopScanInner();
                    return (Void) null;
                })
                .finallyOnUi(() ->
                {
                    // * Remove the handler.
                    this.context.unregisterReceiver(broadcastReceiver);
                 })
                 .catchOnUi(exception ->
                 {
                     // Failures in the chain, such as an exception from startScanInner(), are
                     // logged and turned into a null result. That way a queued next scan can still
                     // start.
                     Log.e(TAG, "Error on scanning for bluetooth devices.", exception);
                     return null;
                 });
    }

    // --------------------------------------------------------------------------------------------

    @Override
    public ObserverRegistration scan(ScanMode scanMode, ScanResultCallback scanResultCallback)
    {
        // Only one open registration at a time. Calling scan() again before closing the previous
        // one throws.
        if (this.currentScanCancellationToken != null)
        {
            throw new IllegalStateException("already scanning");
        }

        // Each scan has its own token source, captured by the returned registration. Closing an
        // old registration therefore cannot cancel a newer scan.
        CancellationTokenSource currentScanCancellationTokenSource = new CancellationTokenSource();
        this.currentScanCancellationToken = currentScanCancellationTokenSource.getToken();
        try
        {
            // If a previous scan is still running, continue when it's done.
            Promise<Void> thisScanStartup = (this.currentScan == null) ?
                    Async.first() : this.currentScan.catchOnUi((exception) -> { return null; });

            // Chained after the previous scan with that scan's errors swallowed, so an earlier
            // failure does not prevent this scan from starting.
            this.currentScan = thisScanStartup
                    .continueAsyncOnUi(unused -> scanAsync(
                            scanMode, scanResultCallback, currentScanCancellationTokenSource.getToken()));

            // Don't care about the result here (we cancel it by triggering the cancellation token)
            this.currentScan.conclude();
        }
        catch (Exception e)
        {
            // There was an exception on the current thread. Cancel scanning and rethrow.
            currentScanCancellationTokenSource.requestCancellation();
            // Cleared so scan() can be called again after a failed start.
            this.currentScanCancellationToken = null;
            throw e;
        }

        return () ->
        {
            currentScanCancellationTokenSource.requestCancellation();
            // The field is cleared only if it still holds this registration's token, because a
            // later scan may have replaced it. Closing twice just requests cancellation again.
            if (this.currentScanCancellationToken == currentScanCancellationTokenSource.getToken())
            {
                this.currentScanCancellationToken = null;
            }
        };
    }

    // --------------------------------------------------------------------------------------------

    Context getContext()
    {
        return this.context;
    }

    BluetoothAdapter getBluetoothAdapter()
    {
        // Null when no BluetoothManager was supplied. Callers skip starting or stopping in that
        // case.
        return (this.bluetoothManager == null) ? null : this.bluetoothManager.getAdapter();
    }

    BluetoothManager getBluetoothManager()
    {
        return this.bluetoothManager;
    }


    // --------------------------------------------------------------------------------------------

    UUID getServiceUUID()
    {
        return this.serviceUUID;
    }


    // --------------------------------------------------------------------------------------------


    /**
     * Returns the device encapsulated in an AsyncBluetoothDevice and a GenericAsyncBluetoothDevice.
     */
    @NonNull
    protected GenericAsyncBluetoothDeviceOSImpl buildGenericDevice(BluetoothDevice device)
    {
        BluetoothManager bluetoothManager = getBluetoothManager();

        if (bluetoothManager == null)
        {
            return null;
        }

        // * Create an AsyncBluetoothDevice object for this device.
        AsyncBluetoothDevice asyncBluetoothDevice = AsyncBluetoothDeviceImpl.create(bluetoothManager, device);

        // * Encapsulate it in a GenericAsyncBluetoothDeviceOSImpl.
        return new GenericAsyncBluetoothDeviceOSImpl(getContext(), asyncBluetoothDevice);
    }


    // --------------------------------------------------------------------------------------------


    public static void enableDebugLogging(boolean enabled)
    {
        // Affects every AndroidBleScanner instance, but not the subclasses' own flags.
        DEBUG = enabled;
    }

    // --------------------------------------------------------------------------------------------

}
