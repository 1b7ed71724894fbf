package net.dalsalix.mc.ble;

import net.dalsalix.mc.utils.ObserverRegistration;

public interface BleScanner {
    enum ScanMode {
        Foreground,
        Background
    }
    enum CallbackType {
        /** Trigger a callback for every Bluetooth advertisement found that matches the filter criteria. */
        AllMatches,

        /**
         * A result callback is only triggered for the first advertisement packet received that
         * matches the filter criteria, and no more callbacks will be sent until onDeviceLost(..)
         * fires.
         */
        FirstAndLastMatch,
    }
    interface ScanResultCallback {
        void onScanResult(GenericScanResult result, CallbackType callbackType);
        /**
         * Pairs with FirstAndLastMatch: once this fires for an address, that device can be
         * reported again.
         */
        void onDeviceLost(String address);
    }

    /**
     * Results keep arriving at the callback until the returned registration is closed.
     */
    ObserverRegistration scan(ScanMode scanMode, ScanResultCallback scanResultCallback);
}
