/*
 * Declares BLE lock handling: starting and stopping foreground and background scans, a map of seen
 * locks keyed by string, nearby checks by string or byte id with an optional RSSI argument, and an
 * observable of map changes. Commands run as a function from a TlcpConnection to a Promise,
 * targeting one device id or several, plus a physical id and a cancellation token.
 */
package net.dalsalix.mc.manager;

import java.util.Map;

import net.dalsalix.mc.ble.IBleScanner;
import net.dalsalix.mc.concurrent.CancellationToken;
import net.dalsalix.mc.concurrent.Promise;
import net.dalsalix.mc.model.BleLock;
import net.dalsalix.mc.tlcp.TlcpConnection;
import net.dalsalix.mc.utils.Func1;
import net.dalsalix.mc.utils.Observable;

public interface BleLockManager {

    IBleScanner getBleScanner();

    void startForegroundScan();
    void startBackgroundScan();

    void stopForegroundScan();
    void stopBackgroundScan();

    Map<String, BleLock> getLocks();

    boolean isLockNearby(String lockId);
    boolean isLockNearby(byte[] lockId);

    boolean isLockNearby(String lockId, int minRssi);
    boolean isLockNearby(byte[] lockId, int minRssi);

    Observable<Map<String, BleLock>> getLocksChangedObservable();

    <TOut> Promise<TOut> executeCommandAsync(String lockDeviceId, String lockPhysicalId, Func1<TlcpConnection, Promise<TOut>, RuntimeException> command, CancellationToken ct);

    <TOut> Promise<TOut> executeCommandAsync(String[] lockDeviceIds, String lockPhysicalId, Func1<TlcpConnection, Promise<TOut>, RuntimeException> command, CancellationToken ct);
}
