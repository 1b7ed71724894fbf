/*
 * Declares start and stop for foreground and background BLE scanning, plus an enabled query.
 */
package net.dalsalix.mc.ble;

public interface IBleScanner
{
    boolean isEnabled();

    void startForegroundScan();

    void stopForegroundScan();

    void startBackgroundScan();

    void stopBackgroundScan();
}
