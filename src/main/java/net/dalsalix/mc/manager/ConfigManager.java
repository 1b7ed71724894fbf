package net.dalsalix.mc.manager;

import net.dalsalix.mc.concurrent.CancellationToken;
import net.dalsalix.mc.concurrent.Promise;
import net.dalsalix.mc.model.BluetoothState;
import net.dalsalix.mc.model.Config;
import net.dalsalix.mc.model.NetworkState;
import net.dalsalix.mc.utils.Observable;

/**
 * Provides the server config, the client's version state and the device's network, Bluetooth and
 * location state.
 */
public interface ConfigManager {

    /**
     * State of this client's version compared with the versions the server supports.
     */
    enum AppState {
        CLIENT_TOO_OLD,
        CLIENT_UPDATE_SUGGESTED,
        CLIENT_VERSION_OK
    }

    Promise<Config> updateConfigAsync(CancellationToken cancellationToken);

    Promise<AppState> getAppState(CancellationToken cancellationToken);

    void networkStateChanged();

    void networkStateChanged(NetworkState networkState);

    NetworkState getNetworkState();

    void bluetoothStateChanged();

    boolean isBleSupported();

    BluetoothState getBluetoothState();

    Observable<NetworkState> observeNetworkState();

    Observable<BluetoothState> observerBluetoothState();

    Observable<Boolean> observerLocationEnabled();

    Boolean locationForScanNeeded();

    Boolean locationEnabled();

    void locationProviderChanged();

    String getLocale();

    String getAndroidId();

    String getDeviceId();
}
