package net.dalsalix.mc.ble;

/**
 * Creates the platform's BLE scanner. build() may return null when no scanner is available.
 */
public interface BleScannerFactory
{
    BleScanner build();
}
