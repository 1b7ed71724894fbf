package net.dalsalix.mc.manager;

import net.dalsalix.mc.ble.GenericScanResult;
import net.dalsalix.mc.ble.IBleScanner;

/**
 * Interface to abstract some operating system specific tasks.
 */
public interface BleLockManagerHelper {

    /**
     * May return null. The OS implementation does so when no scanner can be built.
     */
    IBleScanner createScanner(String serviceId, OnDeviceDetected callback);

    interface OnDeviceDetected {
        void onDeviceDetected(GenericScanResult deviceAdvertisement);
    }

}
