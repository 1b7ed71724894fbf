/*
 * Adapts a platform-level asynchronous Bluetooth device to the OS-agnostic device interface by
 * delegating each operation to the wrapped device and converting types at the boundary.
 * Characteristics leave wrapped in GenericBluetoothGattCharacteristicOSImpl and come back in
 * unwrapped by a cast, so callers must pass only characteristics obtained through this class. The
 * two event streams are built once in the constructor from the wrapped device's observables and
 * shared by every subscriber. Service lookup, notification setup and connection priority add UUID
 * parsing, descriptor writing and an API-level check on top of plain delegation.
 */
package net.dalsalix.mc.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.dalsalix.mc.concurrent.Async;
import net.dalsalix.mc.concurrent.Promise;
import net.dalsalix.mc.utils.Holder;
import net.dalsalix.mc.utils.Observable;
import net.dalsalix.mc.utils.ObservableAdapter;

import static net.dalsalix.mc.concurrent.Async.PromiseFromException;
import static net.dalsalix.mc.concurrent.Async.PromiseFromResult;
import static net.dalsalix.mc.concurrent.Async.first;

/**
 * Implementation of <see cref="GenericAsyncBluetoothDevice" /> on top of <see cref="AsyncBluetoothDevice" />.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class GenericAsyncBluetoothDeviceOSImpl
    implements GenericAsyncBluetoothDevice
{
    private final Context context;
    private final AsyncBluetoothDevice inner;
    private final Observable<Void> onConnectionLost;
    private final Observable<GenericBluetoothGattCharacteristic> onCharacteristicChanged;

    public GenericAsyncBluetoothDeviceOSImpl(final Context context, AsyncBluetoothDevice inner)
    {
        this.context = context;
        this.inner = inner;

        // Each connection-state value is mapped so that STATE_CONNECTED yields null and any other
        // state yields an empty Holder, so only states other than connected carry a value.
        this.onConnectionLost = new ObservableAdapter<>(this.inner.getOnConnectionStateChanged(),
            (v) -> v == BluetoothProfile.STATE_CONNECTED ? null : new Holder<>());
        // Every raw platform characteristic event gets a fresh wrapper, so two events for the same
        // characteristic arrive as distinct wrapper objects.
        this.onCharacteristicChanged =
            new ObservableAdapter<>(this.inner.getOnCharacteristicChanged(),
                ch -> new Holder<>(new GenericBluetoothGattCharacteristicOSImpl(ch)));
    }


    @Override
    public Promise<Void> connectAsync()
    {
        // The stored context is used only here, passed through to the wrapped device's connect.
        return this.inner.connectAsync(this.context);
    }

    @Override
    public Promise<Void> disconnectAsync()
    {
        return this.inner.disconnectAsync();
    }

    @Override
    public Promise<Void> discoverServicesAsync()
    {
        return this.inner.discoverServicesAsync();
    }

    @Override
    public Promise<Void> writeCharacteristicAsync(GenericBluetoothGattCharacteristic characteristic)
    {
        // The cast runs outside any promise, so a characteristic not created by this
        // implementation throws ClassCastException to the caller instead of failing the returned
        // promise.
        return this.inner.writeCharacteristicAsync(((GenericBluetoothGattCharacteristicOSImpl) characteristic).getInner());
    }

    @Override
    public Observable<GenericBluetoothGattCharacteristic> getOnCharacteristicChanged()
    {
        return this.onCharacteristicChanged;
    }

    @Override
    public Observable<Integer> getOnMtuSizeChanged()
    {
        return this.inner.getOnMtuSizeChangedChanged();
    }

    @Override
    public Observable<Void> getOnConnectionLost()
    {
        return this.onConnectionLost;
    }

    @Override
    public Promise<Void> enableCharacteristicNotificationAsync(GenericBluetoothGattCharacteristic theCharacteristic)
    {
        try {
            final BluetoothGattCharacteristic characteristic = ((GenericBluetoothGattCharacteristicOSImpl) theCharacteristic).getInner();
            // Takes the first descriptor of the characteristic as the one to write; a
            // characteristic with no descriptors throws IndexOutOfBoundsException, which the catch
            // turns into a failed promise.
            final BluetoothGattDescriptor descriptor = characteristic.getDescriptors().get(0);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            // Notification is switched on locally on the GATT object and then the descriptor,
            // whose value was set just above, is written to the remote device; the value is set
            // first so it is in place when the write is issued.
            this.inner.getGatt()
                .setCharacteristicNotification(characteristic, true);
            return this.inner.writeDescriptorAsync(descriptor);
        }
        catch (Exception ex) {
            return PromiseFromException(ex);
        }
    }

    @Override
    public GenericBluetoothGattService getService(String uuid)
    {
        // A malformed uuid string makes UUID.fromString throw IllegalArgumentException; an unknown
        // service gives null rather than a failed promise.
        final BluetoothGattService service = this.inner.getGatt()
            .getService(UUID.fromString(uuid));
        if (service == null) {
            return null;
        }
        return new GenericBluetoothGattService() {
            @Override
            public Promise<Map<String, GenericBluetoothGattCharacteristic>> getCharacteristicsAsync(
                String[] uuids)
            {
                // Lookups are chained one after another from an already-resolved promise, so an
                // empty uuids array yields an empty map. Characteristics not found are left out
                // and a duplicate uuid overwrites its own entry; for uuids {A, B} where only A
                // exists, the result is {A -> characteristic}. The result map is shared by all the
                // continuations and returned at the end of the chain.
                Promise<Void> p = PromiseFromResult(null);
                final Map<String, GenericBluetoothGattCharacteristic> result = new HashMap<>();
                for (String u : uuids) {
                    p = p.continueAsyncOnUi((v) -> getCharacteristicAsync(u)
                        .continueOnUi((r) -> {
                            if (r != null) {
                                result.put(u, r);
                            }
                            return null;
                        }));
                }
                return p.continueOnUi((v) -> result);
            }

            @Override
            public Promise<GenericBluetoothGattCharacteristic> getCharacteristicAsync(String uuid)
            {
                // The lookup is synchronous against the service object obtained above; null from
                // getCharacteristic becomes a promise of null rather than a failure.
                final UUID u = UUID.fromString(uuid);
                final BluetoothGattCharacteristic c = service.getCharacteristic(u);
                if (c == null) {
                    return PromiseFromResult(null);
                }
                return PromiseFromResult(new GenericBluetoothGattCharacteristicOSImpl(c));
            }
        };
    }

    @Override
    public Promise<Integer> requestMtuAsync(int mtu)
    {
        return this.inner.requestMtuAsync(mtu);
    }

    @Override
    public Promise<Void> requestConnectionPriorityAsync(GenericAsyncBluetoothDevice.ConnectionPriority priority)
    {
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // requestConnectionPriorityAsync is only available on API >= 21.
            // currently we just don't perform this request
            return first();
        }

        // The enum is translated to a BluetoothGatt constant in the first step, handed to the
        // wrapped device, and the device's result is discarded by asVoid.
        return first(() -> translateConnectionPriority(priority))
            .continueAsyncOnUi((v) -> this.inner.requestConnectionPriorityAsync(v))
            .asVoid();
    }

    /**
     * Maps the three known priorities onto BluetoothGatt constants; any other enum value throws
     * UnsupportedOperationException, and a null priority throws NullPointerException at the
     * switch.
     */
    private int translateConnectionPriority(ConnectionPriority priority)
    {
        switch (priority) {
            case High:
                return BluetoothGatt.CONNECTION_PRIORITY_HIGH;
            case Medium:
                return BluetoothGatt.CONNECTION_PRIORITY_BALANCED;
            case Low:
                return BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER;
            default:
                throw new UnsupportedOperationException();
        }
    }
}
