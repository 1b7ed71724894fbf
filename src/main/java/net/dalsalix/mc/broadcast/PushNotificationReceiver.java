/*
 * Sets up periodic notification polling and a watcher for manual changes to the device clock.
 * register chooses the scheduler by platform level. From Lollipop on it uses
 * NotificationPollingJobService with the given job id. On earlier levels it sets an inexact
 * repeating AlarmManager alarm that broadcasts back to this receiver, whose onReceive starts
 * PushNotificationService. Both branches also register a time-changed receiver that clears the
 * ServerClock's server time. Both handles are wrapped in one CompositeCloseable.
 */
package net.dalsalix.mc.broadcast;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.io.Closeable;

import net.dalsalix.mc.service.NotificationPollingJobService;
import net.dalsalix.mc.service.PushNotificationService;
import net.dalsalix.mc.time.ServerClock;
import net.dalsalix.mc.utils.CompositeCloseable;

/**
 * Listens for regular triggers to poll cloud for notifications, and sends
 * intent to {@link PushNotificationService} to do the actual polling.
 */
public class PushNotificationReceiver extends BroadcastReceiver {

    // Default interval is 8 hours
    public static final int DEFAULT_INTERVAL = 28800000;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every delivery starts the service; the receiver itself does no polling.
        context.startService(new Intent(context, PushNotificationService.class));
    }

    // register for broadcast alarm
    public static Closeable register(final Context context, ServerClock serverClock, int jobId, int interval) {
        Closeable result;

        // jobId is used only on this branch; the alarm path ignores it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Closeable notificationPoller = NotificationPollingJobService.scheduleNotificationPulling(context, jobId, interval);
            Closeable timeChangedTrigger = registerTimeChanged(context, serverClock);

            result = new CompositeCloseable(notificationPoller, timeChangedTrigger);
        } else {
            Closeable notificationPoller = scheduleRepeating(context, interval);
            Closeable timeChangedTrigger = registerTimeChanged(context, serverClock);

            result = new CompositeCloseable(notificationPoller, timeChangedTrigger);
        }
        return result;
    }

    /**
     * The receiver is registered dynamically, so it hears time changes only while registered on
     * this context.
     */
    private static Closeable registerTimeChanged(final Context context, ServerClock serverClock) {
        // filter
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_TIME_CHANGED);

        // create receiver
        final BroadcastReceiver receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context ctx, Intent intent)
            {
                // This check repeats the filter's single action as a guard against any other
                // intent.
                if (Intent.ACTION_TIME_CHANGED.equals(intent.getAction()))
                    PushNotificationReceiver.onTimeChanged(ctx, serverClock);
            }
        };

        // register
        context.registerReceiver(receiver, intentFilter);

        return () -> context.unregisterReceiver(receiver);
    }

    private static void onTimeChanged(Context context, ServerClock serverClock)
    {
        // ACTION_TIME_CHANGED is sent when the clock is set, not on every tick, so the server time
        // is cleared only after such a change.
        serverClock.setServerTime(null);
    }


    private static Closeable scheduleRepeating(final Context context, int interval) {
        // A fixed request code of 0 on the same component yields a matching PendingIntent on each
        // call. A later call therefore replaces the earlier alarm, and cancel can find it.
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, PushNotificationReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
        final AlarmManager alarmMgr    = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        // On the ELAPSED_REALTIME clock a trigger time of 0 is already past, so the first alarm is
        // due at once. It then repeats roughly every interval milliseconds, for example 28800000
        // ms, which is 8 hours.
        alarmMgr.setInexactRepeating(
                // Alarm is only be delivered when the phone is awake.
                // When the phone is asleep, schedule this alarm but postpone
                // it until the phone wakes up.
                AlarmManager.ELAPSED_REALTIME,
                0L,
                interval,
                pendingIntent
        );

        // Cancelling with the matching PendingIntent removes the repeating alarm.
        return () -> alarmMgr.cancel(pendingIntent);
    }
}
