package net.dalsalix.mc.concurrent;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

import net.dalsalix.mc.utils.Log;

class DefaultAsyncExecutors {

    /**
     * Returns null instead of throwing when the calling thread has no Looper, so callers must
     * check for null.
     */
    static Executor buildForCurrentThread() {

        Looper looper = Looper.myLooper();
        if (looper == null) {

            Log.w(DefaultAsyncExecutors.class.getSimpleName(),
                    "Executor couldn't be acquired for thread without looper.");

            return null;
        } else {
            // Return a executor that will schedule the runnable using a handler associated
                    // with the current target thread (thread of the looper).
            Handler currentThreadHandler = new Handler(looper);

            return (runnable) -> {
                // Handler.post returns false when the looper is quitting, and that is reported as
                // RejectedExecutionException.
                if (!currentThreadHandler.post(runnable)) {
                    throw new RejectedExecutionException();
                }
            };
        }
    }
}
