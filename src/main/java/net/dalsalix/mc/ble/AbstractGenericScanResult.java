/*
 * Holds one scan result's address, signal strength and raw advertising bytes, and builds its
 * device object through the subclass's buildDevice only when getDevice is first called, then
 * reuses it.
 */
package net.dalsalix.mc.ble;

/**
 * Abstract implementation for GenericScanResult.
 *
 * Subclasses provide buildDevice(); the device is built lazily on first access.
 */
public abstract class AbstractGenericScanResult implements GenericScanResult
{

    private final String address;
    private final int rssi;
    private final byte[] advertisingData;
    private GenericAsyncBluetoothDevice genericAsyncBluetoothDevice;


    public AbstractGenericScanResult(String address, int rssi, byte[] advertisingData)
    {
        this.address = address;
        this.rssi = rssi;
        this.advertisingData = advertisingData;
    }


    @Override
    public String getAddress()
    {
        return this.address;
    }


    @Override
    public int getRssi()
    {
        return this.rssi;
    }


    @Override
    public byte[] getAdvertisingData()
    {
        // The stored array is returned as is, so a caller's changes to it are seen by later calls.
        return this.advertisingData;
    }


    protected abstract GenericAsyncBluetoothDevice buildDevice();


    @Override
    public GenericAsyncBluetoothDevice getDevice()
    {
        // Only a non-null device is cached: if buildDevice returns null, the next getDevice call
        // builds again.
        if (null == this.genericAsyncBluetoothDevice)
        {
            this.genericAsyncBluetoothDevice = buildDevice();
        }

        return this.genericAsyncBluetoothDevice;
    }
}
