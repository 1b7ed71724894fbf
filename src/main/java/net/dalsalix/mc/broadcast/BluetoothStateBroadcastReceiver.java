/*
 * Listens for Bluetooth adapter state broadcasts and tells the ConfigManager each time one
 * arrives. The static registerReceiver builds a receiver, registers it on the given context for
 * ACTION_STATE_CHANGED only, and returns a Closeable that unregisters that same instance. The
 * switch over the new state only logs.
 */
package net.dalsalix.mc.broadcast;

import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.Closeable;

import net.dalsalix.mc.manager.ConfigManager;
import net.dalsalix.mc.utils.Log;

/**
 * Receives events from the {@link android.bluetooth.BluetoothAdapter}.
 */
public class BluetoothStateBroadcastReceiver extends BroadcastReceiver
{

    private static final String TAG = BluetoothStateBroadcastReceiver.class.getSimpleName();
    private static final boolean DEBUG = true;

    private final Context context;
    private final ConfigManager configManager;
    private final NotificationManager notificationManager;

    /**
     * Creates a new receiver.
     */
    public BluetoothStateBroadcastReceiver(Context context, ConfigManager configManager)
    {
        this.context = context;
        this.configManager = configManager;
        // The notification manager comes from the context given at construction, not from the
        // context that onReceive later receives.
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Called if a Bluetooth event occurred.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Only ACTION_STATE_CHANGED is handled, which is also the only action in the filter that
        // registerReceiver installs.
        if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {

            // The actual Bluetooth state.
            int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            // The manager is notified before the state is examined. It therefore runs for every
            // state, including the transitional ones and the ERROR default used when the extra is
            // absent.
            configManager.bluetoothStateChanged();

            // Only the four known states are logged. Any other value, such as ERROR, falls through
            // silently.
            switch (bluetoothState) {
                case BluetoothAdapter.STATE_TURNING_ON:
                    Log.d(TAG, "Turning Bluetooth on now");
                    break;
                case BluetoothAdapter.STATE_ON:
                    Log.d(TAG, "Bluetooth is on now");
                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:
                    Log.d(TAG, "Turning Bluetooth off");
                    break;
                case BluetoothAdapter.STATE_OFF:
                    Log.d(TAG, "Bluetooth is off now");
                    break;
            }
        }
    }

    /**
     * Registers a BroadcastReceiver to receive Bluetooth events.
     */
    public static Closeable registerReceiver(final Context context, ConfigManager configManager)
    {
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        final BluetoothStateBroadcastReceiver receiver = new BluetoothStateBroadcastReceiver(context, configManager);

        context.registerReceiver(receiver, filter);

        // The lambda captures the exact receiver object, because unregisterReceiver must be given
        // the instance that was registered.
        return () -> context.unregisterReceiver(receiver);
    }
}
