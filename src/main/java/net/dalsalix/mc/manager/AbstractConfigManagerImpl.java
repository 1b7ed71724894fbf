/*
 * Base for platform config managers. It fetches the server config over REST, sets the server clock
 * from the config's time, and ranks the client version against the config's thresholds to give an
 * app state. Network, Bluetooth and location changes reach subscribers through one ObserverSubject
 * each. Subclasses supply the platform parts: Bluetooth state, BLE support, location and current
 * version. Instances are handed out through the nested factory's build, which pushes the initial
 * network and Bluetooth state before returning.
 */
package net.dalsalix.mc.manager;

import java.util.Locale;

import net.dalsalix.mc.concurrent.CancellationToken;
import net.dalsalix.mc.concurrent.Promise;
import net.dalsalix.mc.model.BluetoothState;
import net.dalsalix.mc.model.Config;
import net.dalsalix.mc.model.NetworkState;
import net.dalsalix.mc.rest.HttpRequest;
import net.dalsalix.mc.rest.RestHandler;
import net.dalsalix.mc.rest.UriFactory;
import net.dalsalix.mc.time.ServerClock;
import net.dalsalix.mc.utils.Log;
import net.dalsalix.mc.utils.Observable;
import net.dalsalix.mc.utils.ObserverSubject;

public abstract class AbstractConfigManagerImpl implements ConfigManager {

    private static final String TAG = AbstractConfigManagerImpl.class.getSimpleName();

    protected final UriFactory uriFactory;
    protected final RestHandler restHandler;
    protected final ServerClock serverClock;

    /**
     * Stays null until a subclass calls setBluetoothState, so getBluetoothState can return null
     * before then.
     */
    private BluetoothState bluetoothState;
    protected ObserverSubject<NetworkState> networkStateObserverSubject;
    protected ObserverSubject<BluetoothState> bluetoothStateObserverSubject;
    protected ObserverSubject<Boolean> locationEnabledObserverSubject;

    public AbstractConfigManagerImpl(
            UriFactory uriFactory,
            RestHandler restHandler,
            ServerClock serverClock) {

        this.uriFactory = uriFactory;
        this.restHandler = restHandler;
        this.serverClock = serverClock;

        networkStateObserverSubject = new ObserverSubject<>();
        bluetoothStateObserverSubject = new ObserverSubject<>();
        locationEnabledObserverSubject = new ObserverSubject<>();
    }

    /**
     * Kept out of the constructor because bluetoothStateChanged is subclass code, and calling it
     * there would run it before the subclass's fields are initialized.
     */
    private AbstractConfigManagerImpl afterConstruction() {

        this.networkStateChanged();
        this.bluetoothStateChanged();

        return this;
    }

    /**
     * Plain GET on the config URI with no body, deserialized into Config.
     */
    private Promise<Config> queryConfig(CancellationToken cancellationToken) {
        String configUri = uriFactory.getConfigUri();
        return restHandler.executeRequest(configUri, HttpRequest.HttpMethod.GET, null, Config.class, cancellationToken);
    }

    @Override
    public Promise<Config> updateConfigAsync(CancellationToken cancellationToken) {
        // The clock is only touched when both the config and its time are non-null; the config is
        // returned unchanged either way.
        return queryConfig(cancellationToken).continueOnUi(config -> {
            if (config != null && config.getNow() != null) {
                serverClock.setServerTime(config.getNow());
            }
            return config;
        });
    }

    @Override
    public Promise<AppState> getAppState(CancellationToken cancellationToken) {
        // Order matters: the too-old check runs first, so it wins over the update suggestion. Both
        // comparisons are strict. With oldest 10, warn 12: current 9 gives CLIENT_TOO_OLD, current
        // 10 or 11 gives CLIENT_UPDATE_SUGGESTED, and current 12 gives CLIENT_VERSION_OK. Unlike
        // updateConfigAsync, config is not null-checked here.
        return updateConfigAsync(cancellationToken).continueOnUi(config -> {
            if (config.getOldestSupportedClientVersion() > getCurrentVersion()) {
                return AppState.CLIENT_TOO_OLD;
            }
            if (config.getWarnClientsBeforeVersion() > getCurrentVersion()) {
                return AppState.CLIENT_UPDATE_SUGGESTED;
            }
            return AppState.CLIENT_VERSION_OK;
        });
    }

    @Override
    public void networkStateChanged() {
        Log.d(TAG, "#1790: network state changed. inform observer");
        // Re-reads the state via getNetworkState; the overload below pushes the caller's state
        // without querying.
        networkStateObserverSubject.invoke(getNetworkState());
    }

    @Override
    public void networkStateChanged(NetworkState networkState) {
        Log.d(TAG, "#1790: network state changed. inform observer");
        networkStateObserverSubject.invoke(networkState);
    }

    @Override
    public abstract void bluetoothStateChanged();

    @Override
    public abstract boolean isBleSupported();

    @Override
    public BluetoothState getBluetoothState() {
        return bluetoothState;
    }

    protected void setBluetoothState(BluetoothState bluetoothState) {
        // Stored before notifying, so observers that call getBluetoothState see the new value.
        this.bluetoothState = bluetoothState;
        bluetoothStateObserverSubject.invoke(bluetoothState);
    }

    @Override
    public Observable<NetworkState> observeNetworkState() {
        return networkStateObserverSubject.getObservable();
    }

    @Override
    public Observable<BluetoothState> observerBluetoothState() {
        return bluetoothStateObserverSubject.getObservable();
    }

    protected abstract int getCurrentVersion();

    @Override
    public Observable<Boolean> observerLocationEnabled() {
        return locationEnabledObserverSubject.getObservable();
    }

    @Override
    public abstract Boolean locationForScanNeeded();

    @Override
    public abstract Boolean locationEnabled();

    @Override
    public void locationProviderChanged() {
        // Queried fresh on each change and not cached, unlike the Bluetooth state.
        Boolean isLocationEnabled = locationEnabled();
        locationEnabledObserverSubject.invoke(isLocationEnabled);
    }

    @Override
    public String getLocale() {
        return buildLocaleStr(Locale.getDefault());
    }

    /**
     * @param locale an {@link java.util.Locale}
     * @return the language or language-country combination identifying the given Locale
     */
    private static String buildLocaleStr(Locale locale) {
        if (locale == null) {
            return null;
        }

        String lang = locale.getLanguage();
        String country = locale.getCountry();

        // Example: en_US gives "en-US", while a language-only locale "de" with an empty country
        // stays "de".
        if (country != null && !"".equals(locale.getCountry())) {
            lang += "-" + country;
        }

        return lang;
    }

    /**
     * Holds an instance created by a subclass; every build call reruns the initial notifications
     * and returns that same instance.
     */
    protected abstract static class AbstractConfigManagerFactory {

        private AbstractConfigManagerImpl abstractConfigManager;

        protected AbstractConfigManagerFactory(AbstractConfigManagerImpl abstractConfigManager) {
            this.abstractConfigManager = abstractConfigManager;
        }

        public ConfigManager build() {
            return abstractConfigManager.afterConstruction();
        }
    }
}
