/*
 * Decorates an AsyncBluetoothDevice so that each asynchronous operation, and each
 * connection-state, characteristic-change and MTU event, is written to the info log, while calls
 * and results pass through unchanged. Every operation goes through execAsync, which logs the
 * start, then logs completion or failure on the UI thread and rethrows failures. Three logging
 * observers are attached to the wrapped device's event sources lazily. That happens either in
 * connectAsync or on the first observer added through one of this class's observable getters.
 * cleanup, run on disconnect and on a failed connect, closes those registrations and nulls them,
 * so a later connect attaches them again.
 */
package net.dalsalix.mc.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import net.dalsalix.mc.concurrent.Async;
import net.dalsalix.mc.concurrent.Promise;
import net.dalsalix.mc.tlcp.codec.CodecUtils;
import net.dalsalix.mc.utils.Action1;
import net.dalsalix.mc.utils.Func;
import net.dalsalix.mc.utils.Func1;
import net.dalsalix.mc.utils.Log;
import net.dalsalix.mc.utils.Observable;
import net.dalsalix.mc.utils.ObserverRegistration;

final class LoggingAsyncBluetoothDevice
    implements AsyncBluetoothDevice
{
    /**
     * The wrapped device; every operation and every event subscription is forwarded to it.
     */
    final AsyncBluetoothDevice device;

    /**
     * Handles for the logging observers on the wrapped device; null means not attached, which lets
     * connectAsync and the getters attach each observer at most once until cleanup clears it.
     */
    private ObserverRegistration onConnectionStateChangedObserverRegistration;
    private ObserverRegistration onCharacteristicChangedObserverRegistration;
    private ObserverRegistration onMtuSizeChangedObserverRegistration;

    /**
     * Built once in the constructor, so the same instances are reattached whenever the
     * registrations are recreated after cleanup.
     */
    private final Action1<Integer, RuntimeException> connectionStateChangedObserver;
    private final Action1<BluetoothGattCharacteristic, RuntimeException> characteristicChangedObserver;
    private final Action1<Integer, RuntimeException> mtuSizeChangedObserver;

    LoggingAsyncBluetoothDevice(final AsyncBluetoothDevice device)
    {
        this.device = device;

        this.onConnectionStateChangedObserverRegistration = null;
        this.onCharacteristicChangedObserverRegistration = null;
        this.onMtuSizeChangedObserverRegistration = null;

        // Each logging observer prefixes the event name to the value it receives; characteristic
        // events are rendered through formatCharacteristic.
        this.connectionStateChangedObserver = input -> LoggingAsyncBluetoothDevice.this.log("connectionStateChanged: " + input);
        this.characteristicChangedObserver = input -> LoggingAsyncBluetoothDevice.this.log("characteristicChanged: " + this.formatCharacteristic(input));
        this.mtuSizeChangedObserver = input -> LoggingAsyncBluetoothDevice.this.log("mtuSizeChanged: " + input);
    }

    /**
     * All messages share BleUtils.LOG_TAG and a common prefix, so the wrapper's output can be
     * filtered as one stream.
     */
    private void log(String msg)
    {
        Log.i(BleUtils.LOG_TAG, "AsyncBluetoothDevice: " + msg);
    }

    /**
     * Logs the start with the optional input description, then chains onto the operation's
     * promise: failures are logged and rethrown, and successes are logged with the optional output
     * description before the value is returned as is. Passing null for either description leaves
     * that part out of the message.
     */
    private <TOut> Promise<TOut> execAsync(
        Func<Promise<TOut>, RuntimeException> operation,
        String operationName,
        String operationDescIn,
        Func1<TOut, String, RuntimeException> operationDescOut)
    {
        this.log(operationName + " start" + (operationDescIn != null ? " Out: " + operationDescIn : ""));
        // The operation is passed as a method reference, so it is invoked by Async.firstAsync
        // rather than at this point.
        return Async.firstAsync(operation::invoke
        )
            .catchOnUi(reason ->
            {
                this.log(operationName + " failed. " + reason);
                // Rethrowing after logging keeps the failure visible to the caller's promise
                // chain.
                throw reason;
            })
            .continueOnUi(data ->
            {
                this.log(operationName + " completed" + (operationDescOut != null ? "In: " + operationDescOut.invoke(data) : ""));
                return data;
            });
    }

    @NonNull
    private String formatCharacteristic(BluetoothGattCharacteristic characteristic)
    {
        // Produces the UUID, a comma and the hex-encoded value bytes, the format used for both
        // events and read/write logging.
        return characteristic.getUuid() + ", " + CodecUtils.toHex(characteristic.getValue());
    }

    /**
     * Attaches any logging observer not yet registered before connecting, so events raised while
     * connecting are already logged.
     */
    @Override
    public Promise<Void> connectAsync(final Context applicationContext)
    {
        if(onConnectionStateChangedObserverRegistration == null)
        {
            onConnectionStateChangedObserverRegistration = device.getOnConnectionStateChanged().addObserver(connectionStateChangedObserver);
        }

        if(onCharacteristicChangedObserverRegistration == null)
        {
            onCharacteristicChangedObserverRegistration = device.getOnCharacteristicChanged().addObserver(characteristicChangedObserver);
        }

        if(onMtuSizeChangedObserverRegistration == null)
        {
            onMtuSizeChangedObserverRegistration = device.getOnMtuSizeChangedChanged().addObserver(mtuSizeChangedObserver);
        }

        return this.execAsync(() ->
            {
                return device.connectAsync(applicationContext);
            }, "connectAsync", null, null
        )
            .catchOnUi(reason ->
            {
                // Detaches the logging observers so a failed attempt leaves no logging
                // subscriptions behind; the next connectAsync attaches fresh ones.
                cleanup();
                throw reason;
            });
    }

    /**
     * Closes each attached logging registration and resets its field to null; fields that are
     * already null are skipped, so calling it twice does nothing more. Only the three logging
     * registrations are touched, not observers that callers added through the getters.
     */
    private void cleanup(){
        if(onConnectionStateChangedObserverRegistration != null)
        {
            onConnectionStateChangedObserverRegistration.close();
            onConnectionStateChangedObserverRegistration = null;
        }

        if(onCharacteristicChangedObserverRegistration != null)
        {
            onCharacteristicChangedObserverRegistration.close();
            onCharacteristicChangedObserverRegistration = null;
        }

        if(onMtuSizeChangedObserverRegistration != null)
        {
            onMtuSizeChangedObserverRegistration.close();
            onMtuSizeChangedObserverRegistration = null;
        }
    }

    @Override
    public Promise<Void> disconnectAsync()
    {
        // Runs before the disconnect starts, so events raised during the disconnect are not logged
        // unless an observer is added through a getter in the meantime, which reattaches logging.
        cleanup();

        return this.execAsync(() ->
            {
                return device.disconnectAsync();
            }, "disconnectAsync", null, null
        );
    }

    @Override
    public Promise<Integer> requestMtuAsync(int mtu)
    {
        // Logs both the requested and the returned MTU; for example, requesting 185 logs
        // "requestMtuAsync start Out: 185".
        return this.execAsync(() ->
            {
                return device.requestMtuAsync(mtu);
            }, "requestMtuAsync", mtu + "",
            (mtu_) -> mtu_ + ""
        );
    }

    @Override
    @RequiresApi(21)
    public Promise<Boolean> requestConnectionPriorityAsync(int priority)
    {
        // Only the requested priority is logged; the Boolean result passes through without being
        // described.
        return this.execAsync(() ->
            {
                return device.requestConnectionPriorityAsync(priority);
            }, "requestConnectionPriorityAsync", priority + "",
            null
        );
    }

    @Override
    public Promise<Void> discoverServicesAsync()
    {
        return this.execAsync(() ->
            {
                return device.discoverServicesAsync();
            }, "discoverServicesAsync", null, null
        );
    }

    @Override
    public Promise<Void> writeCharacteristicAsync(BluetoothGattCharacteristic characteristic)
    {
        // The characteristic is formatted before the write starts, so the log shows the value
        // being sent.
        return this.execAsync(() ->
            {
                return device.writeCharacteristicAsync(characteristic);
            }, "writeCharacteristicAsync", this.formatCharacteristic(characteristic),
            null
        );
    }

    @Override
    public Promise<BluetoothGattCharacteristic> readCharacteristicAsync(BluetoothGattCharacteristic characteristic)
    {
        // Here the result rather than the argument is described, so the log shows the UUID and the
        // value read back.
        return this.execAsync(() ->
            {
                return device.readCharacteristicAsync(characteristic);
            }, "readCharacteristicAsync", null,
            this::formatCharacteristic
        );
    }

    @Override
    public Promise<Void> writeDescriptorAsync(BluetoothGattDescriptor descriptor)
    {
        // Descriptor operations are logged by name only, with neither input nor output described.
        return this.execAsync(() ->
            {
                return device.writeDescriptorAsync(descriptor);
            }, "writeDescriptorAsync", null, null
        );
    }

    @Override
    public Promise<BluetoothGattDescriptor> readDescriptorAsync(BluetoothGattDescriptor descriptor)
    {
        return this.execAsync(() ->
            {
                return device.readDescriptorAsync(descriptor);
            }, "readDescriptorAsync", null, null
        );
    }

    @Override
    public Observable<BluetoothGattCharacteristic> getOnCharacteristicChanged()
    {
        // Returns a new adapter on each call. Adding an observer first makes sure the logging
        // observer is attached, then registers the caller's action directly on the wrapped device,
        // so the returned registration is the caller's own and closing it leaves logging in place.
        return new Observable<BluetoothGattCharacteristic>()
        {
            @Override
            public ObserverRegistration addObserver(Action1<BluetoothGattCharacteristic, ? extends RuntimeException> action)
            {
                if(LoggingAsyncBluetoothDevice.this.onCharacteristicChangedObserverRegistration == null)
                {
                    LoggingAsyncBluetoothDevice.this.onCharacteristicChangedObserverRegistration = LoggingAsyncBluetoothDevice.this.device.getOnCharacteristicChanged().addObserver(LoggingAsyncBluetoothDevice.this.characteristicChangedObserver);
                }

                return LoggingAsyncBluetoothDevice.this.device.getOnCharacteristicChanged().addObserver(action);
            }
        };
    }

    @Override
    public Observable<Integer> getOnConnectionStateChanged()
    {
        // Follows the same pattern as the characteristic observable, attaching the
        // connection-state logging observer before the caller's action.
        return new Observable<Integer>()
        {
            @Override
            public ObserverRegistration addObserver(Action1<Integer, ? extends RuntimeException> action)
            {
                if(LoggingAsyncBluetoothDevice.this.onConnectionStateChangedObserverRegistration == null)
                {
                    LoggingAsyncBluetoothDevice.this.onConnectionStateChangedObserverRegistration = LoggingAsyncBluetoothDevice.this.device.getOnConnectionStateChanged().addObserver(LoggingAsyncBluetoothDevice.this.connectionStateChangedObserver);
                }

                return LoggingAsyncBluetoothDevice.this.device.getOnConnectionStateChanged().addObserver(action);
            }
        };
    }

    @Override
    public Observable<Integer> getOnMtuSizeChangedChanged()
    {
        // Follows the same pattern, attaching the MTU logging observer before the caller's action.
        return new Observable<Integer>()
        {
            @Override
            public ObserverRegistration addObserver(Action1<Integer, ? extends RuntimeException> action)
            {
                if(LoggingAsyncBluetoothDevice.this.onMtuSizeChangedObserverRegistration == null)
                {
                    LoggingAsyncBluetoothDevice.this.onMtuSizeChangedObserverRegistration = LoggingAsyncBluetoothDevice.this.device.getOnMtuSizeChangedChanged().addObserver(LoggingAsyncBluetoothDevice.this.mtuSizeChangedObserver);
                }

                return LoggingAsyncBluetoothDevice.this.device.getOnMtuSizeChangedChanged().addObserver(action);
            }
        };
    }

    @Override
    public BluetoothGatt getGatt()
    {
        // Passed straight through to the wrapped device without logging.
        return device.getGatt();
    }

}
