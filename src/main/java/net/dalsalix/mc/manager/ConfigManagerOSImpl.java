/*
 * Reads Bluetooth, location, network and identity state from Android system services, on top of
 * the config logic of its base class. Only the nested Factory can build it, because the
 * constructor is private. That Factory hands the new instance to the base factory. The constructor
 * gives this object to three broadcast receivers. bluetoothStateChanged sets one of three
 * Bluetooth states. getNetworkState, locationEnabled and isBleSupported query the system again on
 * every call and cache nothing.
 */
package net.dalsalix.mc.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

import net.dalsalix.mc.broadcast.BluetoothStateBroadcastReceiver;
import net.dalsalix.mc.broadcast.LocationProviderChangedBroadcastReceiver;
import net.dalsalix.mc.broadcast.NetworkStateBroadcastReceiver;
import net.dalsalix.mc.common.R;
import net.dalsalix.mc.model.BluetoothState;
import net.dalsalix.mc.model.NetworkState;
import net.dalsalix.mc.rest.RestHandler;
import net.dalsalix.mc.rest.UriFactory;
import net.dalsalix.mc.time.ServerClock;
import net.dalsalix.mc.utils.NetworkStateDetection;

/**
 * Config manager that reads the device state from the Android system. It registers the Bluetooth,
 * location and network receivers with its context, so the published states follow the device.
 */
public class ConfigManagerOSImpl extends AbstractConfigManagerImpl {

    private final Context context;

    private ConfigManagerOSImpl(
            Context context,
            UriFactory uriFactory,
            RestHandler restHandler,
            ServerClock serverClock) {

        super(uriFactory, restHandler, serverClock);
        // The context is set before the receivers below get this object, so any early callback can
        // already reach it.
        this.context = context;

        // The receivers stay registered for the lifetime of the context.
        BluetoothStateBroadcastReceiver.registerReceiver(context, this);
        LocationProviderChangedBroadcastReceiver.registerReceiver(context, this);
        NetworkStateBroadcastReceiver.registerReceiver(context, this);
    }

    @Override
    public void bluetoothStateChanged() {
        // Always publishes a state, so getBluetoothState is never null after build.
        if (!isBleSupported()) {
            // Without the LE feature or an adapter the state is NO_BLE, even if some classic
            // Bluetooth exists.
            setBluetoothState(BluetoothState.NO_BLE);
        } else if (getBluetoothAdapter().isEnabled()) {
            setBluetoothState(BluetoothState.BLUETOOTH_ENABLED);
        } else {
            setBluetoothState(BluetoothState.BLUETOOTH_DISABLED);
        }
    }

    @Override
    public boolean isBleSupported() {
        // Both checks must pass, and the && skips the adapter lookup when the feature is missing.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
                && getBluetoothAdapter() != null;
    }

    private BluetoothAdapter getBluetoothAdapter() {
        // Looks the adapter up again on each call. The result is null when the Bluetooth service
        // is unavailable.
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return bluetoothManager != null ? bluetoothManager.getAdapter() : null;
    }

    @Override
    public Boolean locationForScanNeeded() {
        // From Android M on, BLE scans deliver results only with location access.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    @Override
    public Boolean locationEnabled() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            // Null means the state is unknown, which is different from false, meaning location is
            // off.
            return null;
        }

        // From API 28 the single system-wide location switch is read directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return locationManager.isLocationEnabled();
        }

        // On older versions location counts as enabled when either provider is on. For example,
        // GPS off and network on gives true.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    @Override
    protected int getCurrentVersion() {
        // The same version code the x-tapkey-client header carries.
        return Integer.parseInt(context.getString(R.string.tk_version_code));
    }

    @Override
    public NetworkState getNetworkState() {
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr != null ? conMgr.getActiveNetworkInfo() : null;

        // A missing connectivity service, no active network, or a network neither connected nor
        // connecting all give NO_CONNECTION. A network that is still connecting goes on to
        // detection.
        if (activeNetwork == null || !activeNetwork.isConnectedOrConnecting()) {
            return NetworkState.NO_CONNECTION;
        }

        // The Android network type and subtype are passed to the helper, which maps them to a
        // NetworkState.
        return NetworkStateDetection.detectNetworkState(activeNetwork.getType(), activeNetwork.getSubtype());
    }

    @Override
    public String getAndroidId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @Override
    public String getDeviceId() {
        // This is the device model name, which many devices share. The per-device id comes from
        // getAndroidId.
        return Build.MODEL;
    }

    public static class Factory extends AbstractConfigManagerFactory {

        /**
         * The only way to create the config manager, since its constructor is private.
         */
        public Factory(
                Context context,
                UriFactory uriFactory,
                RestHandler restHandler,
                ServerClock serverClock) {

            super(new ConfigManagerOSImpl(context, uriFactory, restHandler, serverClock));
        }
    }
}
