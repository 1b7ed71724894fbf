/*
 * Wraps Android's callback-driven BluetoothGatt in promise-returning operations. Each kind of GATT
 * operation has a PromiseSourceAccessor slot that holds at most one pending promise. Public
 * methods fill a slot and start the GATT call. The BluetoothGattCallback posts its work to the
 * captured scheduler, where it takes the slot, clears it and resolves or fails the promise.
 * Disconnection fails every pending slot, and disconnectAsync closes the GATT after the
 * DISCONNECTED event, a timeout or a minimum post-connect delay, so connectAsync must run before
 * other operations and may run again after a disconnect.
 */
package net.dalsalix.mc.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;

import androidx.annotation.RequiresApi;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CancellationException;

import net.dalsalix.mc.concurrent.Async;
import net.dalsalix.mc.concurrent.AsyncScheduler;
import net.dalsalix.mc.concurrent.AsyncSchedulers;
import net.dalsalix.mc.concurrent.Promise;
import net.dalsalix.mc.concurrent.PromiseSource;
import net.dalsalix.mc.utils.Func1;
import net.dalsalix.mc.utils.Log;
import net.dalsalix.mc.utils.Observable;
import net.dalsalix.mc.utils.ObserverSubject;

/**
 * Implementation of the async. Bluetooth device API.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class AsyncBluetoothDeviceImpl implements AsyncBluetoothDevice
{

    private static final String TAG = AsyncBluetoothDeviceImpl.class.getSimpleName();

    /**
     * Amount of time between issuing a disconnect and reporting a timeout, in milliseconds.
     */
    private static final int DISCONNECTION_TIMEOUT_MS = 10_000;

    /**
     * Minimum amount of time between connecting and disconnecting, in milliseconds.
     */
    private static final long DISCONNECT_MIN_DELAY_AFTER_CONNECT_MS = 1_000;

    /**
     * Static, so it applies to every instance; when set, connectAsyncInner wraps the callback in a
     * LoggingBluetoothGattCallback and create wraps the device with BleUtils.applyLogging.
     */
    private static boolean DEBUG = false;

    private final BluetoothManager bluetoothManager;

    private final BluetoothDevice bleDevice;

    /**
     * Taken at construction and again in connectAsyncInner; callback handlers post their
     * state-changing work here, so slots and lastState are updated on that scheduler.
     */
    private AsyncScheduler scheduler;

    /**
     * Non-null from connectGatt until disconnectAsync closes it; callbacks compare their gatt
     * argument with this field to drop events from an older instance.
     */
    private BluetoothGatt gatt;

    /**
     * One below STATE_DISCONNECTED acts as a "no state reported yet" marker; disconnectAsync
     * treats it like STATE_DISCONNECTED, as a state with no disconnect event to wait for.
     */
    private int lastState = BluetoothProfile.STATE_DISCONNECTED - 1;

    /**
     * Set only when connectGatt returns without throwing; disconnectAsync uses it to keep at least
     * DISCONNECT_MIN_DELAY_AFTER_CONNECT_MS between connecting and closing.
     */
    private long connectTime;

    // region Promise sources for pending operations

    private final PromiseSourceAccessor<Void> connectionPromiseSource = new PromiseSourceAccessor<>();
    /**
     * Filled by disconnectAsync and resolved by the DISCONNECTED event; while it is set, isReady
     * is false and connectAsync waits on its promise before connecting again.
     */
    private final PromiseSourceAccessor<Void> disconnectPromiseSource = new PromiseSourceAccessor<>();
    private final PromiseSourceAccessor<Integer> requestMtuPromiseSource = new PromiseSourceAccessor<>();
    private final PromiseSourceAccessor<Void> discoverServicesPromiseSource = new PromiseSourceAccessor<>();
    private final PromiseSourceAccessor<BluetoothGattCharacteristic> readCharacteristicPromiseSource = new PromiseSourceAccessor<>();
    private final PromiseSourceAccessor<Void> writeCharacteristicPromiseSource = new PromiseSourceAccessor<>();
    private final PromiseSourceAccessor<BluetoothGattDescriptor> readDescriptorPromiseSource = new PromiseSourceAccessor<>();
    private final PromiseSourceAccessor<Void> writeDescriptorPromiseSource = new PromiseSourceAccessor<>();

    // endregion

    private final List<PromiseSourceAccessor<?>> allPendingCalls = Arrays.asList(
            this.connectionPromiseSource,
            this.disconnectPromiseSource,
            this.requestMtuPromiseSource,
            this.discoverServicesPromiseSource,
            this.readCharacteristicPromiseSource,
            this.writeCharacteristicPromiseSource,
            this.readDescriptorPromiseSource,
            this.writeDescriptorPromiseSource
    );

    /**
     * Each slot is emptied before its source is failed, so a later callback finds the slot empty
     * and cannot resolve the same source again; empty slots are skipped.
     */
    private void clearAllPendingCalls(String operation) {
        for (PromiseSourceAccessor<?> a : this.allPendingCalls) {
            PromiseSource<?> src = a.get();
            if (src != null) {
                a.clear();
                src.trySetException(new ConnectionLostException("Cancelled by different operation (" + operation + ")."));
            }
        }
    }

    /**
     * Fed from the GATT callback and exposed through the getOn... getters; notifications and MTU
     * changes reach observers only while isReady holds.
     */
    private final ObserverSubject<BluetoothGattCharacteristic> characteristicChangedObserverSubject = new ObserverSubject<>();
    private final ObserverSubject<Integer> connectionStateChangedObserverSubject = new ObserverSubject<>();
    private final ObserverSubject<Integer> mtuSizeChangedObserverSubject = new ObserverSubject<>();

    /**
     * Registered through connectGatt; Android calls it off the caller's thread, so each handler
     * hands its work to the scheduler instead of touching state directly.
     */
    private final BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

            super.onConnectionStateChange(gatt, status, newState);
            scheduler.post(() -> {

                // Written before the instance check, so events from a stale or already closed GATT
                // still update lastState.
                lastState = newState;

                // Callback from a GATT instance other than the current one.
                if (AsyncBluetoothDeviceImpl.this.gatt != gatt) {
                    // The field is null once disconnectAsync has closed the GATT; a late state
                    // event then fails whatever is still pending.
                    if (AsyncBluetoothDeviceImpl.this.gatt == null) {
                        Log.i(TAG, "received onConnectionStateChange(newState:" + newState + ") while disconnected.");

                        // Not connected: fail all pending calls.
                        clearAllPendingCalls("illegal state - not conencted");
                    } else {
                        Log.w(TAG, "GATT impl. changed.");
                    }

                    return;
                }

                switch (newState) {
                    case BluetoothProfile.STATE_CONNECTED:
                        // A connect made while the device was already connected registers no
                        // source, so this may find nothing to resolve.
                        PromiseSource<Void> connectPromiseSource = connectionPromiseSource.get();
                        connectionPromiseSource.clear();
                        if (connectPromiseSource != null) {
                            connectPromiseSource.setResult(null);
                        }

                    break;
                    case BluetoothProfile.STATE_DISCONNECTED:
                        // The disconnect source is taken out before clearAllPendingCalls, which
                        // would otherwise fail it with ConnectionLostException instead of
                        // resolving it.
                        PromiseSource<Void> disconnectPromiseSource = AsyncBluetoothDeviceImpl.this.disconnectPromiseSource.get();
                        AsyncBluetoothDeviceImpl.this.disconnectPromiseSource.clear();
                        clearAllPendingCalls("new state disconnected");

                        if (disconnectPromiseSource != null) {
                            disconnectPromiseSource.trySetResult(null);
                        }

                        break;
                    case BluetoothProfile.STATE_DISCONNECTING:
                        // Every other pending call, a pending connect included, fails here, but
                        // the disconnect source is put back so the later DISCONNECTED event can
                        // still resolve it.
                        PromiseSource<Void> disconnectingPromiseSource = AsyncBluetoothDeviceImpl.this.disconnectPromiseSource.get();
                        AsyncBluetoothDeviceImpl.this.disconnectPromiseSource.clear();
                        clearAllPendingCalls("new state disconnecting");
                        AsyncBluetoothDeviceImpl.this.disconnectPromiseSource.set(disconnectingPromiseSource);
                    break;
                    default:
                    // no-op
                }


                // Observers hear every state, including ones without a case above, but only for
                // the current GATT instance and after the promises are settled.
                connectionStateChangedObserverSubject.invoke(newState);
            });

        }

        // Shared by every request/response callback; the value is the characteristic or descriptor
        // for reads, the MTU for MTU changes, and null where the promise carries nothing.
        private <T> void handleRegularCallback(BluetoothGatt gatt, int status, T value, PromiseSourceAccessor<T> promiseSourceAccessor) {

            scheduler.post(() -> handleRegularCallbackInt(gatt, status, value, promiseSourceAccessor));
        }

        // Events from another GATT instance are dropped without touching the slot, so a pending
        // call of the current instance stays pending. Any non-success status fails the promise
        // with a generic Exception; for example, a read with GATT_SUCCESS resolves with the
        // characteristic object passed to the callback.
        private <T> void handleRegularCallbackInt(BluetoothGatt gatt, int status, T value, PromiseSourceAccessor<T> promiseSourceAccessor) {
            if (AsyncBluetoothDeviceImpl.this.gatt != gatt) {
                Log.w(TAG, "GATT impl. changed in regular callback.");
                return;
            }

            PromiseSource<T> promiseSource = promiseSourceAccessor.get();
            promiseSourceAccessor.clear();
            // A response with no pending call, for example after clearAllPendingCalls failed it,
            // is logged and dropped.
            if (promiseSource == null) {
                Log.e(TAG, "Unexpected callback.");
                return;
            }

            if (status != BluetoothGatt.GATT_SUCCESS) {
                promiseSource.trySetException(new Exception("Operation failed."));
                return;
            }

            promiseSource.trySetResult(value);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            handleRegularCallback(gatt, status, null, discoverServicesPromiseSource);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            handleRegularCallback(gatt, status, characteristic, readCharacteristicPromiseSource);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            handleRegularCallback(gatt, status, null, writeCharacteristicPromiseSource);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);

            // Hand a copy of the characteristic (with its own value) to the observers.
            final BluetoothGattCharacteristic copyOfCharacteristic = new BluetoothGattCharacteristic(
                    characteristic.getUuid(),
                    characteristic.getProperties(),
                    characteristic.getPermissions()
            );

            // The copy has only UUID, properties, permissions, value and write type; it belongs to
            // no service and has no descriptors.
            copyOfCharacteristic.setValue(characteristic.getValue());
            copyOfCharacteristic.setWriteType(characteristic.getWriteType());

            // Suppress the notification unless the device is ready.
            if (isReady()) {
                // isReady is checked where the callback runs, before the post, so a notification
                // arriving while connect or disconnect is pending is dropped.
                scheduler.post(() -> characteristicChangedObserverSubject.invoke(copyOfCharacteristic));
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
            handleRegularCallback(gatt, status, descriptor, readDescriptorPromiseSource);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            handleRegularCallback(gatt, status, null, writeDescriptorPromiseSource);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            // The pending requestMtu promise honours the status, but observers get the MTU
            // whatever the status, as long as the device is ready.
            handleRegularCallback(gatt, status, mtu, requestMtuPromiseSource);

            // Suppress the notification unless the device is ready.
            if (isReady()) {
                scheduler.post(() -> mtuSizeChangedObserverSubject.invoke(mtu));
            }
        }
    };

    /**
     * The scheduler is captured here so callbacks have somewhere to post even before connectAsync
     * replaces it.
     */
    public AsyncBluetoothDeviceImpl(BluetoothManager bluetoothManager, BluetoothDevice device) {
        this.bluetoothManager = bluetoothManager;
        this.bleDevice = device;
        this.scheduler = AsyncSchedulers.current();
    }

    /**
     * Asks the system for the GATT connection state of the device, which can already be connected
     * before this object calls connectGatt.
     */
    private int getCurrentDeviceState() {
        return this.bluetoothManager.getConnectionState(this.bleDevice, BluetoothGatt.GATT);
    }

    @Override
    public Promise<Void> connectAsync(Context context) {

        // A pending disconnect is waited for first and its failure, such as the timeout, is
        // swallowed, so a reconnect starts only after the previous disconnect has settled.
        PromiseSource<Void> disconnectPromiseSource = this.disconnectPromiseSource.get();
        Promise<Void> promise =
                (disconnectPromiseSource == null ?
                        Async.<Void>first() :
                        disconnectPromiseSource
                            .getPromise()
                            .catchOnUi((ex) -> null)
                );

        return promise.continueAsyncOnUi(f -> AsyncBluetoothDeviceImpl.this.connectAsyncInner(context));
    }

    private Promise<Void> connectAsyncInner(Context context) {

        // A non-null gatt means already connected; otherwise a filled connect slot means a connect
        // is still under way.
        PromiseSource<Void> connectionPromiseSource = this.connectionPromiseSource.get();
        if (this.gatt != null || connectionPromiseSource != null) {
            return connectionPromiseSource == null
                    ? Async.PromiseFromException(new IllegalStateException("Already connected."))
                    : Async.PromiseFromException(new IllegalStateException("Connection pending."));
        }

        // Leftover slots are dropped without failing their promises; those promises stay
        // unsettled.
        for (PromiseSourceAccessor<?> a : this.allPendingCalls) {
            if (a.get() != null) {
                Log.w(TAG, "Unexpected pending call when connecting.");
                a.clear();
            }
        }

        Promise<Void> p;
        int deviceState = getCurrentDeviceState();
        // No STATE_CONNECTED callback is awaited here. The promise resolves at once, the connected
        // state is recorded and no connect source is registered, so isReady is not blocked by it.
        if (deviceState == BluetoothProfile.STATE_CONNECTED) {
            // The BLE device is already connected.
            Log.i(TAG, "Connecting to a BLE device that seems to be already connected.");
            this.lastState = BluetoothProfile.STATE_CONNECTED;
            p = Async.PromiseFromResult(null);
        } else {
            // The promise resolves only when onConnectionStateChange reports STATE_CONNECTED for
            // this GATT instance.
            connectionPromiseSource = new PromiseSource<>();
            this.connectionPromiseSource.set(connectionPromiseSource);
            p = connectionPromiseSource.getPromise();
        }

        // GATT callbacks are posted to the current scheduler from now on.
        this.scheduler = AsyncSchedulers.current();
        try {
            if (DEBUG) {
                Log.d(TAG, "bleDevice.connectGatt");
            }
            // autoConnect is false, so Android attempts a direct connection instead of waiting for
            // the device to become available.
            this.gatt = this.bleDevice.connectGatt(
                    context,
                    false,
                    DEBUG ? new LoggingBluetoothGattCallback(TAG, this.bluetoothGattCallback) : this.bluetoothGattCallback);

            this.connectTime = SystemClock.elapsedRealtime();
        } catch (Exception ex) {
            // The slot is cleared so a later connectAsync is not rejected as "Connection pending".
            this.connectionPromiseSource.clear();
            p = Async.PromiseFromException(ex);
        }

        return p;
    }

    /**
     * Issue a disconnect and returns the matching promise.
     */
    @Override
    public Promise<Void> disconnectAsync() {
        // Pending calls fail before anything else, a pending connect included, even when no GATT
        // is open.
        clearAllPendingCalls("user disconnects");
        BluetoothGatt gatt = this.gatt;
        if (gatt == null) {
            // no-op
            return Async.first();
        }

        // Only a reported state other than disconnected gets a wait for the DISCONNECTED event; a
        // GATT that never reported any state goes down the delayed path below.
        if (this.lastState != BluetoothProfile.STATE_DISCONNECTED && this.lastState != BluetoothProfile.STATE_DISCONNECTED - 1) {
            final PromiseSource<Void> disconnectPromiseSource = new PromiseSource<>();

            // start the timeout thread
            Promise<Void> timeoutPromise = Async.delayAsync(DISCONNECTION_TIMEOUT_MS)
                    .continueOnUi((p) -> {
                        // Either this timeout or the DISCONNECTED event settles the source,
                        // whichever comes first; the warning is logged only when the timeout wins.
                        if (disconnectPromiseSource.trySetException(new CancellationException("disconnection timeout"))) {
                            Log.w(TAG, "disconnection attempt timed out after " + DISCONNECTION_TIMEOUT_MS + " ms.");
                        }

                        return null;
                    });
            timeoutPromise.conclude();

            // Stored after the timer starts; while it is set, isReady is false and connectAsync
            // waits on this promise.
            this.disconnectPromiseSource.set(disconnectPromiseSource);
            if (DEBUG) {
                Log.d(TAG, "gatt.disconnect()");
            }
            try {
                gatt.disconnect();
            } catch (Exception e) {
                // A throwing disconnect fails the promise at once, and the finally block below
                // still closes the GATT.
                disconnectPromiseSource.trySetException(e);
            }

            // The GATT is closed and the field cleared whether the disconnect succeeds, fails or
            // times out.
            return disconnectPromiseSource.getPromise()
                    .finallyOnUi(() -> {
                        // must call close anyway
                        if (DEBUG) {
                            Log.d(TAG, "gatt.close()");
                        }
                        gatt.close();
                        this.gatt = null;
                    });
        }

        // Keep at least DISCONNECT_MIN_DELAY_AFTER_CONNECT_MS between connecting and disconnecting.
        final long remainingMs = (DISCONNECT_MIN_DELAY_AFTER_CONNECT_MS - (SystemClock.elapsedRealtime() - connectTime));

        // Example: a connect 300 ms ago gives 1000 - 300 = 700 ms of delay, while one 2 s ago
        // gives -1000 and disconnects at once. This path waits for no DISCONNECTED event and
        // closes right after disconnect.
        return Async.firstAsync(() ->
                remainingMs > 0 ?
                        Async.delayAsync(remainingMs) :
                        Async.first()
        ).continueOnUi(unused -> {
            try {
                if (DEBUG) {
                    Log.d(TAG, "gatt.disconnect()");
                }
                gatt.disconnect();
            } finally {
                // must call close anyway
                if (DEBUG) {
                    Log.d(TAG, "gatt.close()");
                }
                gatt.close();
                this.gatt = null;
            }

            return null;
        });
    }

    /**
     * All four conditions must hold: a GATT is open, the last reported state is connected, and
     * neither a connect nor a disconnect is pending.
     */
    private boolean isReady() {
        return this.gatt != null
                && this.lastState == BluetoothProfile.STATE_CONNECTED
                && this.connectionPromiseSource.get() == null
                && this.disconnectPromiseSource.get() == null;
    }

    /**
     * gattFunc starts the Android operation and returns its boolean result; false means the
     * request was not started, and the callback then settles the stored source.
     */
    private <T> Promise<T> executeRegularOperationAsync(Func1<BluetoothGatt, Boolean, RuntimeException> gattFunc, PromiseSourceAccessor<T> promiseSourceAccessor) {
        if (!this.isReady()) {
            return Async.PromiseFromException(new IOException("not connected"));
        }

        // Only one call of each kind may be pending, though calls of different kinds may overlap.
        if (promiseSourceAccessor.get() != null) {
            return Async.PromiseFromException(new IllegalStateException("another call is pending"));
        }

        PromiseSource<T> promiseSource = new PromiseSource<>();
        promiseSourceAccessor.set(promiseSource);

        boolean success;
        try {
            success = gattFunc.invoke(this.gatt);
        } catch (Exception e) {
            promiseSourceAccessor.clear();
            return Async.PromiseFromException(e);
        }

        if (!success) {
            // The slot is cleared only if it still holds this call's own source, so a source put
            // there by something else is not discarded.
            if (promiseSourceAccessor.get() == promiseSource) {
                promiseSourceAccessor.clear();
            }

            return Async.PromiseFromException(new Exception("Couldn't start operation."));
        }

        return promiseSource.getPromise();
    }

    @Override
    public Promise<Integer> requestMtuAsync(int mtu) {
        // Before Lollipop, no request reaches the device and the promise resolves to 23 at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return this.executeRegularOperationAsync((gatt) -> gatt.requestMtu(mtu), this.requestMtuPromiseSource);
        } else {
            return Async.PromiseFromResult(23);
        }
    }

    @Override
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    public Promise<Boolean> requestConnectionPriorityAsync(int connectionPriority) {
        // requestConnectionPriority gives its answer at once with no callback, so its boolean
        // becomes the promise result and no slot is used.
        if (!this.isReady()) {
            return Async.PromiseFromException(new IOException("not connected"));
        }

        try {
            return Async.PromiseFromResult(gatt.requestConnectionPriority(connectionPriority));
        } catch (Exception e) {
            return Async.PromiseFromException(e);
        }
    }

    @Override
    public Promise<Void> discoverServicesAsync() {
        // Resolves with null after onServicesDiscovered reports success; the services are then
        // read from the GATT object.
        return this.executeRegularOperationAsync(BluetoothGatt::discoverServices, this.discoverServicesPromiseSource);
    }

    @Override
    public Promise<Void> writeCharacteristicAsync(BluetoothGattCharacteristic characteristic) {
        // Resolves with null on success; the written value is not echoed back.
        return this.executeRegularOperationAsync((gatt) -> gatt.writeCharacteristic(characteristic), this.writeCharacteristicPromiseSource);
    }

    @Override
    public Promise<BluetoothGattCharacteristic> readCharacteristicAsync(BluetoothGattCharacteristic characteristic) {
        // Resolves with the characteristic object handed to onCharacteristicRead.
        return this.executeRegularOperationAsync((gatt) -> gatt.readCharacteristic(characteristic), this.readCharacteristicPromiseSource);
    }

    @Override
    public Promise<Void> writeDescriptorAsync(BluetoothGattDescriptor descriptor) {
        return this.executeRegularOperationAsync((gatt) -> gatt.writeDescriptor(descriptor), this.writeDescriptorPromiseSource);
    }

    @Override
    public Promise<BluetoothGattDescriptor> readDescriptorAsync(BluetoothGattDescriptor descriptor) {
        return this.executeRegularOperationAsync((gatt) -> gatt.readDescriptor(descriptor), this.readDescriptorPromiseSource);
    }

    @Override
    public Observable<BluetoothGattCharacteristic> getOnCharacteristicChanged() {
        return this.characteristicChangedObserverSubject.getObservable();
    }

    @Override
    public Observable<Integer> getOnConnectionStateChanged() {
        return this.connectionStateChangedObserverSubject.getObservable();
    }

    /**
     * Fires only for MTU changes seen while the device is ready, whatever their status.
     */
    @Override
    public Observable<Integer> getOnMtuSizeChangedChanged() {
        return this.mtuSizeChangedObserverSubject.getObservable();
    }

    @Override
    public BluetoothGatt getGatt() {
        // Null before connecting and after disconnectAsync has closed the connection.
        return this.gatt;
    }

    /**
     * A mutable holder, so the final fields and the allPendingCalls list can refer to slots whose
     * content changes; it has no synchronization of its own.
     */
    static class PromiseSourceAccessor<T> {

        private PromiseSource<T> promiseSource;

        public void set(PromiseSource<T> promiseSource) {
            this.promiseSource = promiseSource;
        }

        public void clear() {
            this.promiseSource = null;
        }

        public PromiseSource<T> get() {
            return this.promiseSource;
        }
    }

    public static void enableDebugLogging(boolean enable) {
        // Affects only later create calls and connects, not devices already wrapped or GATT
        // connections already open.
        DEBUG = enable;
    }

    /**
     * Returns the plain implementation unless debug logging is on, in which case the result is
     * wrapped by BleUtils.applyLogging.
     */
    public static AsyncBluetoothDevice create(BluetoothManager bluetoothManager, BluetoothDevice device) {
        AsyncBluetoothDevice impl = new AsyncBluetoothDeviceImpl(bluetoothManager, device);

        if (DEBUG) {
            impl = BleUtils.applyLogging(impl);
        }

        return impl;
    }
}
