package net.dalsalix.mc.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import java.io.Closeable;

import net.dalsalix.mc.manager.ConfigManager;
import net.dalsalix.mc.model.NetworkState;
import net.dalsalix.mc.utils.Log;
import net.dalsalix.mc.utils.NetworkStateDetection;

/**
 * Receiver for connectivity state changes.
 */
public class NetworkStateBroadcastReceiver extends BroadcastReceiver
{

    private static final String TAG = NetworkStateBroadcastReceiver.class.getSimpleName();

    private Context context;
    private ConfigManager configManager;

    /**
     * Creates a new receiver.
     */
    public NetworkStateBroadcastReceiver(Context context)
    {
        this.context = context;
    }

    /**
     * Creates a new receiver.
     */
    public NetworkStateBroadcastReceiver(Context context, ConfigManager configManager)
    {
        this.context = context;
        this.configManager = configManager;
    }

    /**
     * Called if an event occurred.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Stays empty for actions other than the two handled below, so the log line then ends
        // after the semicolon.
        String message = "";
        NetworkState networkState = null;
        ConnectivityManager conMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = null;
        NetworkInfo networkChangeInfo = null;

        try
        {
            // A missing ConnectivityManager or a failing lookup leaves activeNetwork null. That
            // skips the override below and falls back to the plain networkStateChanged call.
            activeNetwork = conMgr != null ? conMgr.getActiveNetworkInfo() : null;
        }
        catch (Exception e)
        {
            Log.e(TAG, "failed to get active network info: ", e);
        }

        // Wifi state changed.
        if (intent != null && WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction()))
        {
            // -1 marks a missing extra and appears as such in the log message.
            int newWifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
            int oldWifiState = intent.getIntExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, -1);

            message = "wifi state changed from " + oldWifiState + " to " + newWifiState;
            networkChangeInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        }

        // Connectivity state changed.
        if (intent != null && ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()))
        {
            boolean isFailover = intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false);
            boolean isNoConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

            message = "connectivity state changed; failoverConnection: " + isFailover +
                ", noConnectivity: " + isNoConnectivity;
            networkChangeInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        }

        // Override only when the active network reports disconnected while the broadcast's own
        // network info reports connected or connecting. The state is then derived from the
        // broadcast's type and subtype instead.
        if (networkChangeInfo != null && activeNetwork != null && !activeNetwork.isConnectedOrConnecting() && networkChangeInfo.isConnectedOrConnecting())
        {
            Log.d(TAG, "#1790 - Android returns network disconnected, however, network is actually connected. Setting state so this can be handled.");
            networkState = NetworkStateDetection.detectNetworkState(networkChangeInfo.getType(), networkChangeInfo.getSubtype());
        }

        Log.d(TAG, "#1790: received network change event; " + message);

        // Without a config manager the event is only logged.
        if (configManager != null)
        {
            // networkState is non-null only when the override above was taken.
            if (networkState != null)
                configManager.networkStateChanged(networkState);
            else
                configManager.networkStateChanged();
        }
    }

    /**
     * Registers a BroadcastReceiver to receive connectivity events.
     *
     * @param context The broadcast context.
     * @return The token to unregister the broadcast.
     */
    public static Closeable registerReceiver(final Context context, ConfigManager configManager)
    {
        return registerReceiver(new NetworkStateBroadcastReceiver(context, configManager), context);
    }

    /**
     * Registers a BroadcastReceiver to receive connectivity events.
     *
     * @param context The broadcast context.
     * @return The token to unregister the broadcast.
     */
    public static Closeable registerReceiver(final Context context)
    {
        return registerReceiver(new NetworkStateBroadcastReceiver(context), context);
    }

    /**
     * Registers a BroadcastReceiver to receive connectivity events.
     *
     * @param bcReceiver The BroadcastReceiver.
     * @param context The broadcast context.
     * @return The token to unregister the broadcast.
     */
    private static Closeable registerReceiver(final NetworkStateBroadcastReceiver bcReceiver, final Context context)
    {
        // Both filters go to the same receiver instance, so one onReceive handles both Wi-Fi and
        // connectivity broadcasts.
        IntentFilter wifiFilter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);

        // register for connection state change notifications.
        context.registerReceiver(bcReceiver,
            new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // register for WIFI state change notifications.
        context.registerReceiver(bcReceiver, wifiFilter);

        // unregisterReceiver removes every filter registered for this receiver, so one close
        // undoes both registrations. A second close throws IllegalArgumentException.
        return () -> context.unregisterReceiver(bcReceiver);
    }
}
