/*
 * Wraps a GATT Bluetooth device as an asynchronous I/O connection built from one transmit and one
 * receive characteristic of one service. connectAsync chains device connection, a time-bounded MTU
 * negotiation, service discovery, characteristic lookup and enabling notifications on the receive
 * characteristic. isConnected is set only at the end of that chain. Any failure clears the
 * looked-up objects and closes the device. Incoming data comes from the device's
 * characteristic-change events filtered to the receive UUID, and transmitAsync writes to the
 * transmit characteristic only once connected.
 */
package net.dalsalix.mc.ble;

import java.io.IOException;

import net.dalsalix.mc.concurrent.Async;
import net.dalsalix.mc.concurrent.CancellationToken;
import net.dalsalix.mc.concurrent.Promise;
import net.dalsalix.mc.utils.Holder;
import net.dalsalix.mc.utils.Log;
import net.dalsalix.mc.utils.Observable;
import net.dalsalix.mc.utils.ObservableAdapter;
import net.dalsalix.mc.utils.ObserverRegistration;

/**
 * Adapts a BLE device to a generic, asynchronous I/O connection.
 */
public class TkBleIoConnectionAdapter implements AsyncIoConnection {

    private static final String TAG = TkBleIoConnectionAdapter.class.getSimpleName();
    /**
     * Bytes of ATT header per write, which getMaxFrameSize subtracts from mtuSize.
     */
    private static final int ATTRIBUTE_HEADER_SIZE = 3;

    private final GenericAsyncBluetoothDevice bleDevice;
    private final String serviceUUID;
    private final String txCharacteristicUuid;
    private final String rxCharacteristicUuid;
    private final Observable<byte[]> dataReceived;
    private final Observable<Void> connectionLost;

    private ObserverRegistration mtuSizeChangedRegistration = null;
    private GenericBluetoothGattService service;
    private GenericBluetoothGattCharacteristic txCharacteristic;
    private GenericBluetoothGattCharacteristic rxCharacteristic;
    private boolean isConnected = false;
    /**
     * Starts at 23, the BLE default MTU, and is overwritten by each connectAsync negotiation;
     * closeAsync does not reset it.
     */
    private int mtuSize = 23;

    public TkBleIoConnectionAdapter(GenericAsyncBluetoothDevice bleDevice, String serviceUuid,
                                    String txCharacteristicUuid, String rxCharacteristicUuid) {

        this.bleDevice = bleDevice;
        this.serviceUUID = serviceUuid;
        this.txCharacteristicUuid = txCharacteristicUuid;
        this.rxCharacteristicUuid = rxCharacteristicUuid;

        // Connection loss is handed through straight from the device, not wrapped.
        this.connectionLost = bleDevice.getOnConnectionLost();

        this.dataReceived = new ObservableAdapter<>(
                bleDevice.getOnCharacteristicChanged(),
                (changedCharacteristic) -> {
                    if (changedCharacteristic == null)
                        return null;
                    // Changes on any other characteristic, the TX one included, map to null; only
                    // an RX change has its value wrapped in a Holder and passed on.
                    if (!rxCharacteristicUuid.equals(changedCharacteristic.getUuid()))
                        return null;
                    return new Holder<>(changedCharacteristic.getValue());
                });
    }

    @Override
    public Promise<Void> connectAsync(CancellationToken token) {

        // A second connect while connected fails through the returned promise instead of throwing.
        if (isConnected)
            return Async.PromiseFromException(new IllegalStateException("already connected"));

        // Reset variables that only make sense for an open connection.
        this.service = null;
        this.txCharacteristic = null;
        this.rxCharacteristic = null;

        // Observe MTU size changes.
        if (mtuSizeChangedRegistration != null) {
            mtuSizeChangedRegistration.close();
            mtuSizeChangedRegistration = null;
        }
        // The observer only logs an increase and ignores everything else; it never changes mtuSize
        // after negotiation.
        mtuSizeChangedRegistration = bleDevice.getOnMtuSizeChanged().addObserver(
                (newMtuSize) -> {
                    if (!this.isConnected)
                        return;
                    if (newMtuSize < this.mtuSize)
                        return;
                    if (newMtuSize > this.mtuSize)
                        Log.i(TAG, "MTU unexpectedly increased from " + this.mtuSize + " to " + newMtuSize + ". Ignoring.");
                });

        Promise<Void> p = Async.firstAsync(() -> bleDevice.connectAsync())
                .continueAsyncOnUi((obj) -> {
                    // Request a MTU size increase, but only wait briefly for it -- if the wait is too long,
                    // just continue silently with the default MTU size of 23.

                    // ATT payload = MTU - 3
                    return Async.whenAny(
                            bleDevice.requestMtuAsync(80),
                            Async.delayAsync(1000L).asConst(23))
                            .continueOnUi((keyValuePair) ->
                            {
                                // Whichever promise finishes first sets the MTU: the negotiated
                                // value, or 23 after 1000 ms. Negotiating 80 gives frames of 77
                                // bytes. A request the device turned down also gives 23.
                                try {
                                    // get() rethrows when the winning promise failed, so the catch
                                    // falls back to 23.
                                    this.mtuSize = keyValuePair.getValue().get();
                                } catch (Exception e) {
                                    this.mtuSize = 23;
                                }
                                return (Void)null;
                            });
                })
                .continueAsyncOnUi((obj) -> {
                    return bleDevice.discoverServicesAsync();
                })
                .continueAsyncOnUi((obj) -> {

                    // getService is only consulted after discoverServicesAsync has completed in
                    // the step before.
                    GenericBluetoothGattService service = bleDevice.getService(this.serviceUUID);
                    if (service == null)
                        throw new IOException("Couldn't find BT service.");
                    this.service = service;

                    // Get characteristics.
                    return service.getCharacteristicsAsync(new String[]{this.txCharacteristicUuid, this.rxCharacteristicUuid});
                })
                .continueAsyncOnUi((characteristics) -> {

                    // Both UUIDs must be present; a missing one throws, which routes the chain
                    // into the catch handler below that closes the device.
                    if (!characteristics.containsKey(this.txCharacteristicUuid))
                        throw new IOException("Couldn't find TX characteristic.");
                    if (!characteristics.containsKey(this.rxCharacteristicUuid))
                        throw new IOException("Couldn't find RX characteristic.");

                    this.rxCharacteristic = characteristics.get(this.rxCharacteristicUuid);
                    this.txCharacteristic = characteristics.get(this.txCharacteristicUuid);

                    // Enable notifications on the receive channel.
                    return bleDevice.enableCharacteristicNotificationAsync(this.rxCharacteristic);
                })
                .continueOnUi((x) ->
                {
                    // Connection established.
                    isConnected = true;
                    return null;
                });

        // Cancellation covers the whole chain, so a cancelled connect also passes through the
        // catch handler and closes the device.
        p = p.cancelable(token, true);

        // If we don't get fully established, reset state. Also unregister MTU observer.
        p = p.catchAsyncOnUi((ex) ->
        {
            service = null;
            txCharacteristic = null;
            rxCharacteristic = null;
            // The original error is rethrown from finallyOnUi after closing, whether close
            // succeeds or not; a failed close is only logged.
            return closeAsync()
                    .catchOnUi((ex2) ->
                    {
                        Log.i(TAG, "Couldn't close BLE connection.");
                        return null;
                    })
                    .finallyOnUi(() -> { throw ex; });
        });

        return p;
    }

    @Override
    public Promise<Void> transmitAsync(byte[] data, CancellationToken token) {

        // txCharacteristic can be null before connectAsync completes, so this guard must come
        // before it is used.
        if (!isConnected)
            return Async.PromiseFromException(new ConnectionLostException("not connected"));

        GenericBluetoothGattCharacteristic btChr = this.txCharacteristic;
        // The one shared characteristic object is overwritten with each payload, and the whole
        // array goes out as a single write, not split into frames.
        btChr.setValue(data);
        btChr.setWriteType(false);
        return bleDevice.writeCharacteristicAsync(btChr).cancelable(token, true);
    }

    @Override
    public Observable<byte[]> getOnDataReceived() {
        return dataReceived;
    }

    @Override
    public Observable<Void> getOnConnectionLost() {
        return connectionLost;
    }

    @Override
    public Promise<Void> closeAsync() {
        if (mtuSizeChangedRegistration != null) {
            mtuSizeChangedRegistration.close();
            mtuSizeChangedRegistration = null;
        }
        // isConnected is cleared whether disconnect succeeds or fails.
        return bleDevice.disconnectAsync().finallyOnUi(() -> {
            this.isConnected = false;
        });
    }

    /**
     * With 80 negotiated this returns 77; with the default 23 it returns 20.
     */
    @Override
    public int getMaxFrameSize() {
        // Subtract default header size.
        return this.mtuSize - ATTRIBUTE_HEADER_SIZE;
    }

}
