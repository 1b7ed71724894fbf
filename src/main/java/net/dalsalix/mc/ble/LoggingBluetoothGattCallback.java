/*
 * Wraps another GATT callback and writes a debug log line for each event before passing the same
 * arguments on unchanged. Logging comes first, so an event is logged even if the wrapped callback
 * then throws. Characteristic events show the UUID and value as hex, while read, write and change
 * events all share one formatter.
 */
package net.dalsalix.mc.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Build;

import net.dalsalix.mc.tlcp.codec.CodecUtils;
import net.dalsalix.mc.utils.Log;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class LoggingBluetoothGattCallback extends BluetoothGattCallback
{
    private final String tag;
    /**
     * Receives every forwarded callback; if null, the first forwarded event throws
     * NullPointerException right after its log line.
     */
    private final BluetoothGattCallback inner;

    public LoggingBluetoothGattCallback(String tag, BluetoothGattCallback inner)
    {
        this.tag = tag;
        this.inner = inner;
    }

    /**
     * Produces lines of the form method(message), for example onReadRemoteRssi(rssi: -60, status:
     * 0), at debug level under the stored tag.
     */
    private void log(String method, String message)
    {
        Log.d(tag, method + "(" + message + ")");
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
    {
        log("onConnectionStateChange", "status: " + status + ", newState" + newState);
        inner.onConnectionStateChange(gatt, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status)
    {
        log("onServicesDiscovered", "status: " + status);
        inner.onServicesDiscovered(gatt, status);
    }

    /**
     * Returns "<null>" for a missing characteristic; otherwise the UUID followed by the value in
     * brackets, hex-encoded by CodecUtils.toHex. The value is read at log time, so it reflects
     * whatever the characteristic holds when the event arrives.
     */
    private String format(BluetoothGattCharacteristic characteristic)
    {
        if (characteristic == null) return "<null>";
        return "" + characteristic.getUuid() + ": [" + CodecUtils.toHex(characteristic.getValue()) + "]";
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
    {
        log("onCharacteristicRead", "characteristic: " + format(characteristic) + ", status: " + status);
        inner.onCharacteristicRead(gatt, characteristic, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
    {
        log("onCharacteristicWrite", "characteristic: " + format(characteristic) + ", status: " + status);
        inner.onCharacteristicWrite(gatt, characteristic, status);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
    {
        log("onCharacteristicChanged", "characteristic: " + format(characteristic));
        inner.onCharacteristicChanged(gatt, characteristic);
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
    {
        // Only the status is logged for descriptor events; the descriptor itself goes to the
        // wrapped callback without being logged.
        log("onDescriptorRead", "status: " + status);
        inner.onDescriptorRead(gatt, descriptor, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
    {
        log("onDescriptorWrite", "status: " + status);
        inner.onDescriptorWrite(gatt, descriptor, status);
    }

    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status)
    {
        log("onReliableWriteCompleted", "status: " + status);
        inner.onReliableWriteCompleted(gatt, status);
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status)
    {
        log("onReadRemoteRssi", "rssi: " + rssi + ", status: " + status);
        inner.onReadRemoteRssi(gatt, rssi, status);
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status)
    {
        log("onMtuChanged", "mtu: " + mtu + ", status: " + status);
        inner.onMtuChanged(gatt, mtu, status);
    }

    public void onConnectionUpdated(BluetoothGatt gatt, int interval, int latency, int timeout, int status)
    {
        log("onConnectionUpdated", "interval: " + interval + ", latency: " + latency + ", timeout: " + timeout + ", status: " + status);
    }
}
