package net.dalsalix.mc.ble;

/**
 * OS-agnostic interface for a bluetooth repsonse to a scan request.
 */
public interface GenericScanResult
{
    /**
     * Scan data reported by the platform for one advertising device.
     */
    GenericAsyncBluetoothDevice getDevice();
    String getAddress();
    int getRssi();
    byte[] getAdvertisingData();
}
