/*
 * Adapts a BleScanner to the IBleScanner interface and forwards every detected device to an
 * OnDeviceDetected observer. The inner scanner is wrapped in BleScannerCallbackTypeNormalizer, so
 * results arrive here only as AllMatches. At most one scan runs at a time: starting a mode closes
 * the active one, and stopping only acts on the mode currently running.
 */
package net.dalsalix.mc.ble;

import net.dalsalix.mc.manager.BleLockManagerHelper;
import net.dalsalix.mc.utils.Log;
import net.dalsalix.mc.utils.ObserverRegistration;

public class BleScannerAdapter implements IBleScanner {
    private static final String TAG = BleScannerAdapter.class.getSimpleName();

    public BleScannerAdapter(BleScanner inner, BleLockManagerHelper.OnDeviceDetected onDeviceDetectedObserver) {
        // Because of this wrapping, the callback below receives only AllMatches, and the throwing
        // branch is not reached through the normalizer.
        this.inner = new BleScannerCallbackTypeNormalizer(inner);
        this.onDeviceDetectedObserver = onDeviceDetectedObserver;
    }

    private final BleScanner inner;
    private final BleLockManagerHelper.OnDeviceDetected onDeviceDetectedObserver;
    /**
     * currentScanMode and currentRegistration are set and cleared together; null means no scan is
     * running.
     */
    private BleScanner.ScanMode currentScanMode;
    private ObserverRegistration currentRegistration;

    private final BleScanner.ScanResultCallback scanResultCallback = new BleScanner.ScanResultCallback() {
        @Override
        public void onScanResult(GenericScanResult result, BleScanner.CallbackType callbackType) {
            switch (callbackType) {
                case AllMatches: {
                    onDeviceDetectedObserver.onDeviceDetected(result);
                    break;
                }
                case FirstAndLastMatch:
                default:
                    throw new UnsupportedOperationException();
            }
        }

        @Override
        public void onDeviceLost(String address) { }
    };

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public void startForegroundScan() {
        this.startScan(BleScanner.ScanMode.Foreground);
    }

    @Override
    public void stopForegroundScan() {
        stopScan(BleScanner.ScanMode.Foreground);
    }

    @Override
    public void startBackgroundScan() {
        this.startScan(BleScanner.ScanMode.Background);
    }

    private void startScan(BleScanner.ScanMode scanMode) {
        // Closing the active scan first means switching from foreground to background leaves a
        // single registration open.
        if (this.currentScanMode != null)
            this.stopScan(this.currentScanMode);
        this.currentRegistration = this.inner.scan(scanMode, this.scanResultCallback);
        this.currentScanMode = scanMode;
    }

    private void stopScan(BleScanner.ScanMode scanMode) {
        // Stopping a mode that is not active does nothing; for example, stopBackgroundScan during
        // a foreground scan leaves that scan running.
        if (scanMode != this.currentScanMode) {
            Log.d(TAG, "not scanning in foreground");
            return;
        }

        this.currentRegistration.close();
        this.currentRegistration = null;
        this.currentScanMode = null;
    }

    @Override
    public void stopBackgroundScan() {
        this.stopScan(BleScanner.ScanMode.Background);
    }
}
