/*
 * Started service that runs a single notification poll through the application's PollingManager
 * for each start request. An optional string list extra named what narrows the poll; without it,
 * null is passed. Each start ends with stopSelf for its own start id, either after the
 * asynchronous poll finishes or as soon as a lookup or call fails.
 */
package net.dalsalix.mc.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import net.dalsalix.mc.TapkeyAppContext;
import net.dalsalix.mc.TapkeyServiceFactory;
import net.dalsalix.mc.concurrent.CancellationTokens;
import net.dalsalix.mc.manager.PollingManager;
import net.dalsalix.mc.utils.Log;

public class PushNotificationService extends Service
{
    private static final String TAG = PushNotificationService.class.getSimpleName();

    public PushNotificationService()
    {
    }

    private TapkeyServiceFactory getServiceFactory()
    {
        TapkeyAppContext mobileAppContext = (TapkeyAppContext)this.getApplication();

        if (mobileAppContext == null)
        {
            return null;
        }

        return mobileAppContext.getTapkeyServiceFactory();
    }

    /**
     * Returning null means the service cannot be bound and runs only through start requests.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Kept as the return value on every path, so the restart mode is the Service default.
        int retVal = super.onStartCommand(intent, flags, startId);

        try
        {
            TapkeyServiceFactory serviceFactory = getServiceFactory();
            if(serviceFactory == null)
            {
                Log.w(TAG, "Couldn't get Tapkey service factory.");
                // stopSelf with a start id stops the service only if no newer start request has
                // arrived, so an overlapping start is not cut short.
                stopSelf(startId);
                return retVal;
            }

            PollingManager pollingManager = serviceFactory.getPollingManager();

            if(pollingManager == null)
            {
                stopSelf(startId);
                return retVal;
            }

            // Stays null when the intent has no what extra, and null is then passed to poll.
            Set<String> what = null;
            // If the system restarts the service with a null intent, this throws. The catch below
            // logs the error and stops the service.
            ArrayList<String> whatList = intent.getStringArrayListExtra("what");
            if(whatList != null)
            {
                // Turning the list into a set drops any duplicate entries.
                what = new HashSet<String>(whatList);
            }

            Log.i(TAG, "Polling for notifications");
            // CancellationTokens.None is passed, so this class never cancels the poll once it
            // starts.
            pollingManager.poll(what, CancellationTokens.None)
                    .continueOnUiWithAsyncResult((pollResult) -> {
                        try
                        {
                            pollResult.get();
                        }
                        catch(Exception ex)
                        {
                            Log.e(TAG, "Couldn't poll for notifications.", ex);
                        }
                        // The work of this start is done.
                        stopSelf(startId);
                        return null;
                    });
        }
        catch(Exception ex)
        {
            Log.e(TAG, "Error while polling for notifications.", ex);
            stopSelf(startId);
            return retVal;
        }


        return retVal;
    }
}
