package net.dalsalix.mc.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;

import java.io.Closeable;

import net.dalsalix.mc.manager.ConfigManager;

/**
 * Receiver for location provider state changes.
 */
public class LocationProviderChangedBroadcastReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = LocationProviderChangedBroadcastReceiver.class.getSimpleName();

    private Context context;
    private ConfigManager configManager;

    /**
     * Creates a new receiver.
     */
    public LocationProviderChangedBroadcastReceiver(Context context) {
        this.context = context;
    }

    /**
     * Creates a new receiver.
     */
    public LocationProviderChangedBroadcastReceiver(Context context, ConfigManager configManager) {
        this.context = context;
        this.configManager = configManager;
    }

    /**
     * Called if an event occurred.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // A receiver built with the context-only constructor has no config manager, so its events
        // are received but dropped.
        if (this.configManager != null) {

            this.configManager.locationProviderChanged();
        }
    }

    /**
     * Registers a BroadcastReceiver to receive location provider events.
     *
     * @param context The broadcast context.
     * @return The token to unregister the broadcast.
     */
    public static Closeable registerReceiver(final Context context, ConfigManager configManager) {
        return registerReceiver(new LocationProviderChangedBroadcastReceiver(context, configManager), context);
    }

    /**
     * Registers a BroadcastReceiver to receive location provider events.
     *
     * @param context The broadcast context.
     * @return The token to unregister the broadcast.
     */
    public static Closeable registerReceiver(final Context context) {
        // This receiver gets no config manager, so it is registered for mode changes without
        // reacting to them.
        return registerReceiver(new LocationProviderChangedBroadcastReceiver(context), context);
    }

    /**
     * Registers a BroadcastReceiver to receive location provider events.
     *
     * @param bcReceiver The BroadcastReceiver.
     * @param context The broadcast context.
     * @return The token to unregister the broadcast.
     */
    private static Closeable registerReceiver(final LocationProviderChangedBroadcastReceiver bcReceiver, final Context context) {
        // Only LocationManager.MODE_CHANGED_ACTION is filtered, so onReceive does not check the
        // action.
        context.registerReceiver(bcReceiver,
                new IntentFilter(LocationManager.MODE_CHANGED_ACTION));

        // Closing the token unregisters the receiver. A second close throws
        // IllegalArgumentException, so close it only once.
        return () -> context.unregisterReceiver(bcReceiver);
    }
}
