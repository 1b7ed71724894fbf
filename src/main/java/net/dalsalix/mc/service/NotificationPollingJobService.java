/*
 * Runs a periodic, persisted JobScheduler job that polls the server for notifications through the
 * application's PollingManager. scheduleNotificationPulling registers the job and returns a handle
 * that cancels it. Each run starts an asynchronous poll and keeps its cancellation source in a
 * field that onStopJob can cancel. The completion callback clears that field and calls
 * jobFinished, asking for a retry only when the poll failed.
 */
package net.dalsalix.mc.service;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import java.io.Closeable;

import net.dalsalix.mc.TapkeyAppContext;
import net.dalsalix.mc.TapkeyServiceFactory;
import net.dalsalix.mc.concurrent.CancellationTokenSource;
import net.dalsalix.mc.manager.PollingManager;

@TargetApi(21)
public class NotificationPollingJobService extends JobService
{
    private static final String TAG = NotificationPollingJobService.class.getSimpleName();
    /**
     * Set while a poll is running so onStopJob can cancel it; the completion callback resets it to
     * null.
     */
    private CancellationTokenSource cancellationTokenSource;

    /**
     * Returns null when there is no application object; the cast requires the application class to
     * be the app-context type.
     */
    private TapkeyServiceFactory getServiceFactory()
    {
        TapkeyAppContext mobileAppContext = (TapkeyAppContext)getApplication();

        if (mobileAppContext == null)
        {
            return null;
        }

        return mobileAppContext.getTapkeyServiceFactory();
    }

    /**
     * Scheduling again with the same jobId replaces the earlier job, as JobScheduler does for
     * matching ids; closing the returned handle cancels the job.
     */
    public static Closeable scheduleNotificationPulling(Context appContext, int jobId, int intervalMillis)
    {
        JobScheduler jobScheduler = (JobScheduler) appContext.getSystemService(JOB_SCHEDULER_SERVICE);
        if(jobScheduler == null)
        {
            Log.e(TAG, "System does not support JobScheduler");
            // No-op handle, so callers can close it the same way whether or not scheduling
            // happened.
            return () -> {};
        }

        JobInfo jobInfo = new JobInfo.Builder(jobId, new ComponentName(appContext, NotificationPollingJobService.class))
                .setPeriodic(intervalMillis)
                .setPersisted(true)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build();
        jobScheduler.schedule(jobInfo);

        return () -> jobScheduler.cancel(jobId);
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters)
    {
        try
        {
            TapkeyServiceFactory serviceFactory = getServiceFactory();
            if(serviceFactory == null)
            {
                Log.w(TAG, "Couldn't get Tapkey service factory.");
                // Passing true asks the scheduler to retry this run under its backoff policy.
                jobFinished(jobParameters, true);
                return false;
            }

            PollingManager pollingManager = serviceFactory.getPollingManager();

            if(pollingManager == null)
            {
                Log.w(TAG, "Couldn't get PollingManager ");
                jobFinished(jobParameters, true);
                return false;
            }

            Log.i(TAG, "Polling for notifications");
            cancellationTokenSource = new CancellationTokenSource();
            pollingManager.poll(null, cancellationTokenSource.getToken())
                    .continueOnUiWithAsyncResult((result) ->
                    {
                        cancellationTokenSource = null;
                        try {
                            result.get();
                            // Passing false reports success, so no retry is requested.
                            jobFinished(jobParameters, false);
                        }
                        catch(Exception ex)
                        {
                            Log.e(TAG, "Couldn't poll for notifications.", ex);
                            jobFinished(jobParameters, true);
                        }
                        return null;
                    })
                    .conclude();

            // Returning true tells the scheduler the work continues asynchronously until the
            // callback calls jobFinished.
            return true;
        }
        catch(Exception ex)
        {
            Log.e(TAG, "Error while polling for notifications.", ex);
            jobFinished(jobParameters, true);
            return false;
        }
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters)
    {
        if(cancellationTokenSource != null)
        {
            cancellationTokenSource.requestCancellation();
        }
        // Returning false means the stopped run is not rescheduled.
        return false;
    }
}
