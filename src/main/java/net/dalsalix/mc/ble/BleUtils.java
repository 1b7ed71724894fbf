/*
 * Wraps an asynchronous Bluetooth device in a decorator that writes its operations and events to
 * the log, under one shared tag.
 */
package net.dalsalix.mc.ble;

import android.annotation.TargetApi;
import android.os.Build;

public class BleUtils
{
    static final String LOG_TAG = BleUtils.class.getSimpleName();

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static AsyncBluetoothDevice applyLogging(AsyncBluetoothDevice device)
    {
        return new LoggingAsyncBluetoothDevice(device);
    }

}
