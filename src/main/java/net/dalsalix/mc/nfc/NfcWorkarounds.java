/*
 * Wraps IsoDep connections so that stock Android NFC keeps a tag connected between commands, using
 * a background thread that stays in contact with the tag. Each decision rests on three facts:
 * whether the device declares the "com.nxp.mifare" feature, the SDK level, and whether Tag's
 * hidden service can be reached by reflection. applyNfcWorkarounds may add the reflective wrapper,
 * whose thread issues dummy service connects, and then a Desfire-to-ISO translation on top of it.
 * applyNfcPresenceCheckWorkaroundPinging builds a second wrapper whose thread sends empty
 * transceives. In both wrappers, data exchange and pinging share one lock, and each ping thread
 * stops on close, on replacement by a later connect, or after 30 s without data.
 */
package net.dalsalix.mc.nfc;

import android.content.Context;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.os.Build;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import net.dalsalix.desfire.DesfireUtils;
import net.dalsalix.mc.utils.Log;
import net.dalsalix.nfc.IsoDepConnection;

/**
 * Necessary hacks to satisfy Android stock NFC.
 */
public class NfcWorkarounds {

    // The pinging workaround is used unless a presence check interval of at least 0.5s is requested.
    private static final long DEFAULT_PRESENCE_CHECK_INTERVAL_MS = 125;
    /**
     * Requested intervals at or above this value skip the pinging wrapper. The check is a strict
     * less-than, so exactly 500 ms counts as long enough.
     */
    private static final long PRESENCE_CHECK_WORKAROUND_THRESHOLD_MS = 500;
    /**
     * A ping thread ends once this long has passed since the last real transceive. Pings do not
     * reset this clock.
     */
    private static final long MAX_CONNECTION_IDLE_TIME_MS = 30000;
    /**
     * Returned as the reader-mode presence check delay on devices without the NXP feature.
     */
    private static final int CARD_PRESENCE_CHECK_INTERVAL_MS = 750;

    /**
     * True only when all three conditions hold: no interval or one below 500 ms, no NXP feature,
     * and an SDK level below KitKat. For example, a null interval on a pre-KitKat non-NXP device
     * gives true, while 600 ms gives false on any device.
     */
    private static boolean isWorkaroundForPresenceCheckBugRequired(Context context, Long presenceCheckInterval)
    {
        return (presenceCheckInterval == null || presenceCheckInterval < PRESENCE_CHECK_WORKAROUND_THRESHOLD_MS)
               && !hasNxpStack(context)
               && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT;
    }

    private static boolean hasNxpStack(Context context) {
        // Read from the package manager's system feature list, so a device counts as NXP only if
        // it declares this exact feature string.
        return context.getPackageManager().hasSystemFeature("com.nxp.mifare");
    }

    /**
     * Returns null, meaning no override, whenever the NXP feature is present, and the fixed 750 ms
     * otherwise.
     */
    public static Integer getReaderModePresenceCheckDelayOverride(Context context)
    {
        if (hasNxpStack(context))
            return null;
        else
            return CARD_PRESENCE_CHECK_INTERVAL_MS;
    }

    /**
     * Reader mode is required only when neither the NXP feature nor the reflective workaround is
     * available and the SDK is KitKat or later.
     */
    public static boolean isReaderModeRequiredForCards(Context context, Tag tag) {
        return !hasNxpStack(context)
            && !isReflectiveWorkaroundForPresenceCheckBugPossible(tag)
            && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * Applies the Android NFC API workarounds that are possible on this device at runtime.
     * @param tag The tag
     * @param innerConnection The inner connection.
     * @return The resulting connection.
     */
    public static IsoDepConnection applyNfcWorkarounds(
            Context context,
            Tag tag,
            IsoDepConnection innerConnection,
            Long presenceCheckInterval,
            boolean isDesfire)
    {
        // Each step wraps the result of the step before it, so later wrappers sit outside earlier
        // ones.
        IsoDepConnection res = innerConnection;

        // The reflection probe runs here and again inside
        // applyNfcPresenceCheckWorkaroundReflective, so tryGetTagService is invoked twice per
        // call.
        if (!hasNxpStack(context)
            && isReflectiveWorkaroundForPresenceCheckBugPossible(tag))
        {
            res = applyNfcPresenceCheckWorkaroundReflective(context, tag, res);
        }

        // Added after the presence-check wrapper, so translated Desfire commands pass through that
        // wrapper's lock and refresh its data timestamp.
        if (isDesfire)
            res = DesfireUtils.translateDesfireToIso(res);

        return res;
    }

    private static final String LOG_TAG = NfcWorkarounds.class.getSimpleName();

    /**
     * Narrows the hidden tag service down to the single call the ping thread makes.
     */
    private interface ReflectedTagService {
        int connect(int technology);
    }

    /**
     * Looks up the Tag methods getTagService and getServiceHandle, invokes both once, and binds
     * the service's two-int connect method to that handle. Any reflection failure is logged and
     * gives null, which callers treat as the workaround not being possible.
     */
    private static ReflectedTagService tryGetTagService(Tag tag)
    {
        try
        {
            Method getTagServiceMethod = Tag.class.getMethod("getTagService");
            if (getTagServiceMethod == null) return null;
            Method getServiceHandleMethod = Tag.class.getMethod("getServiceHandle");
            if (getServiceHandleMethod == null) return null;
            Object tagService = getTagServiceMethod.invoke(tag);
            if (tagService == null) return null;
            // The handle is captured once here, so every later connect call reuses this same
            // handle.
            final Object serviceHandle = getServiceHandleMethod.invoke(tag);
            final Method connectMethod = tagService.getClass().getMethod("connect", Integer.TYPE, Integer.TYPE);
            if (connectMethod == null) return null;
            return new ReflectedTagService() {
                @Override
                public int connect(int technology) {
                    try
                    {
                        // The reflected method returns a boxed int. Checked reflection exceptions
                        // are rethrown unchecked, and the ping loop's catch-all absorbs them.
                        return (Integer) connectMethod.invoke(tagService, serviceHandle, technology);
                    }
                    catch (Exception ex)
                    {
                        throw new RuntimeException(ex);
                    }
                }
            };
        }
        catch (Exception ex)
        {
            Log.w(LOG_TAG, "Couldn't get tag service via reflection.", ex);
            return null;
        }
    }

    /**
     * Runs the full reflective lookup, including both invocations on the tag, only to test whether
     * the result is non-null.
     */
    private static boolean isReflectiveWorkaroundForPresenceCheckBugPossible(Tag tag) {
        return tryGetTagService(tag) != null;
    }

    /**
     * Try to bypass the buggy Android presence check using reflection.
     */
    private static IsoDepConnection applyNfcPresenceCheckWorkaroundReflective(Context context, Tag tag, IsoDepConnection innerConnection)
    {
        // A null connection is passed through as null instead of failing.
        if (innerConnection == null)
            return null;
        final ReflectedTagService tagService = tryGetTagService(tag);
        if (tagService == null)
            // Workaround is not possible.
            return innerConnection;

        // Halving the fixed 125 ms default with integer division gives 62 ms, and max keeps the
        // result at least 1. This wrapper never uses a requested interval.
        long interval = DEFAULT_PRESENCE_CHECK_INTERVAL_MS / 2;
        final long minimumPingInterval = Math.max(1, interval);

        return new IsoDepConnection() {
            // Volatile, so the write in close is seen by the ping thread and by connect's unlocked
            // check without taking the lock.
            private volatile boolean open;
            // Time of the last real transceive. It drives the 30 s idle cutoff.
            private long lastDataTime;
            // Time of the last transceive or ping. It decides when the next ping is due.
            private long lastContactTime;
            // Marks the current ping thread's executor. A thread whose executor no longer matches
            // exits on its next pass.
            private ExecutorService pingExecutor;
            private final Lock syncLock = new ReentrantLock();
            // The one condition the ping thread sleeps on, so close can wake it.
            private final Condition wakeUp = syncLock.newCondition();
            // Read and written only by the ping thread under the lock, so the failure warning is
            // logged at most once per wrapper.
            private boolean issuedNotSupportedWarning = false;

            @Override
            public byte[] transceive(byte[] data) throws IOException {
                // Holding the lock for the whole exchange keeps pings from interleaving with data,
                // and makes close's tryLock fail, so close skips its own signal.
                syncLock.lock();
                try
                {
                    try
                    {
                        byte[] res = innerConnection.transceive(data);
                        // Handles a close that ran while this call held the lock. Close's tryLock
                        // failed, so the ping thread is woken here and proceeds once the lock is
                        // released.
                        if (!open)
                            wakeUp.signalAll();
                        return res;
                    }
                    finally
                    {
                        // Set in finally, so even a failed transceive counts as contact and pushes
                        // back the next ping.
                        lastContactTime = System.currentTimeMillis();
                        lastDataTime = lastContactTime;
                    }
                }
                finally
                {
                    syncLock.unlock();
                }
            }

            @Override
            public void setTimeout(int millis) {
                innerConnection.setTimeout(millis);
            }

            @Override
            public int getTimeout() {
                return innerConnection.getTimeout();
            }

            @Override
            public void connect() throws IOException {
                // Cheap unlocked check. It is repeated under the lock because two callers can pass
                // it at the same time.
                if (open)
                    throw new IllegalStateException();

                // Created before the lock is taken. If innerConnection.connect throws, open stays
                // false and no task is submitted.
                final ExecutorService executor = Executors.newSingleThreadExecutor();
                syncLock.lock();
                try
                {
                    if (open)
                        throw new IllegalStateException();

                    innerConnection.connect();

                    open = true;
                    lastContactTime = System.currentTimeMillis();
                    lastDataTime = lastContactTime;
                    // Published under the lock before the task starts, so the new thread's
                    // identity check matches it.
                    pingExecutor = executor;
                }
                finally
                {
                    syncLock.unlock();
                }

                // The task is started after the lock is released, and it takes the lock itself on
                // each pass.
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        runPingThread(executor);
                    }
                });
            }

            private void runPingThread(ExecutorService executor) {
                // Ping the tag with a dummy connect now and then, until the connection is closed
                // or no data has been exchanged for too long.
                while (true)
                {
                    syncLock.lock();
                    try
                    {
                        // Checked under the lock on every pass, so either a close or a reconnect
                        // that installed a newer executor stops this thread.
                        if (executor != pingExecutor || !open)
                            // We're gone!
                            return;

                        long beforeTransceive = System.currentTimeMillis();
                        long pingLoopSleepDuration;
                        // Time left before the idle cutoff. For example, lastDataTime 0 and now
                        // 30001 gives -1, so the thread exits.
                        long maxTagIdleTime = MAX_CONNECTION_IDLE_TIME_MS - (beforeTransceive - lastDataTime);
                        if (maxTagIdleTime >= 0)
                        {
                            // Still young enough. Ping if there's time to ping.
                            pingLoopSleepDuration = Math.min(minimumPingInterval, lastContactTime + minimumPingInterval - beforeTransceive);
                            if (pingLoopSleepDuration <= 0)
                            {
                                // Time to ping.
                                try
                                {
                                    // -1 is passed as the technology. Only whether the call throws
                                    // matters; its return value is discarded.
                                    tagService.connect(-1);
                                }
                                catch (Exception e)
                                {
                                    if (!issuedNotSupportedWarning) {
                                        Log.w(LOG_TAG, "Couldn't execute a dummy connect.", e);
                                        issuedNotSupportedWarning = true;
                                    }
                                }
                                // Only the contact time moves and lastDataTime stays put, so pings
                                // alone cannot keep the thread alive past 30 s.
                                lastContactTime = System.currentTimeMillis();
                                // continue runs the finally unlock before the next pass, which
                                // lets a waiting transceive or close take the lock.
                                continue;
                            }
                        }
                        else
                            // Too old.
                            return;

                        // Silently sleep between pings.
                        try
                        {
                            // await releases the lock while waiting and returns early when close
                            // or transceive signals. The loop then re-checks open and the
                            // executor.
                            wakeUp.await(pingLoopSleepDuration, TimeUnit.MILLISECONDS);
                        }
                        catch (InterruptedException e)
                        {
                            // An interrupt ends the thread.
                            return;
                        }
                    }
                    finally
                    {
                        syncLock.unlock();
                    }
                }
            }

            @Override
            public void close() throws IOException {
                if (!open)
                    // Already closed
                    return;

                // Cleared first, so the ping thread sees the closure on its next check even if the
                // signal below is skipped.
                open = false;

                // tryLock avoids blocking behind a transceive in progress. In that case the
                // transceive signals the ping thread itself when it sees open is false.
                if (syncLock.tryLock())
                {
                    // Signal PING thread
                    try
                    {
                        wakeUp.signalAll();
                    }
                    finally
                    {
                        syncLock.unlock();
                    }
                }

                try
                {
                    innerConnection.close();
                }
                finally
                {
                    // This must be done to let the ping executor terminate.
                    pingExecutor.shutdown();

                    try
                    {
                        // The wait is bounded at twice the ping interval, 124 ms here. Its result
                        // is ignored, so close returns even if the thread is still running.
                        pingExecutor.awaitTermination(minimumPingInterval * 2, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                    } // Don't care.
                }
            }

            @Override
            public String describe() {
                return "applyNfcPresenceCheckWorkaround->" + innerConnection.describe();
            }
        };
    }

    /**
     * Returns null for a null connection, and the inner connection unchanged when
     * isWorkaroundForPresenceCheckBugRequired is false. Otherwise it returns a wrapper whose
     * thread pings with empty transceives.
     */
    public static IsoDepConnection applyNfcPresenceCheckWorkaroundPinging(
            final Context context,
            final IsoDepConnection innerConnection,
            Long presenceCheckInterval)
    {
        // Zero or negative intervals are rejected before anything else, even when the connection
        // is null.
        if (presenceCheckInterval != null && presenceCheckInterval <= 0)
            throw new IllegalArgumentException();

        if (innerConnection == null)
            return null;

        if (!isWorkaroundForPresenceCheckBugRequired(context, presenceCheckInterval))
            return innerConnection;

        final long interval = presenceCheckInterval == null ? DEFAULT_PRESENCE_CHECK_INTERVAL_MS : presenceCheckInterval;
        // The ping interval is the larger of the interval minus 100 ms and half the interval, and
        // at least 1. The 125 ms default gives max(25, 62) = 62, 400 ms gives max(300, 200) = 300,
        // and 1 ms gives max(-99, 0) = 0, raised to 1.
        final long minimumPingInterval = Math.max(1, Math.max(interval - 100, interval / 2));

        return new IsoDepConnection() {
            private volatile boolean open;
            private long lastDataTime;
            private long lastContactTime;
            private ExecutorService pingExecutor;
            private final Lock syncLock = new ReentrantLock();
            // The one condition the ping thread sleeps on, so close can wake it.
            private final Condition wakeUp = syncLock.newCondition();

            @Override
            public byte[] transceive(byte[] data) throws IOException {
                // This follows the same lock discipline as the reflective wrapper. The !open
                // signal below covers a close whose tryLock failed while this call held the lock.
                syncLock.lock();
                try
                {
                    try
                    {
                        byte[] res = innerConnection.transceive(data);
                        if (!open)
                            wakeUp.signalAll();
                        return res;
                    }
                    finally
                    {
                        lastContactTime = System.currentTimeMillis();
                        lastDataTime = lastContactTime;
                    }
                }
                finally
                {
                    syncLock.unlock();
                }
            }

            @Override
            public void setTimeout(int millis) {
                innerConnection.setTimeout(millis);
            }

            @Override
            public int getTimeout() {
                return innerConnection.getTimeout();
            }

            @Override
            public void connect() throws IOException {
                if (open)
                    throw new IllegalStateException();

                final ExecutorService executor = Executors.newSingleThreadExecutor();
                syncLock.lock();
                try
                {
                    if (open)
                        throw new IllegalStateException();

                    innerConnection.connect();

                    open = true;
                    lastContactTime = System.currentTimeMillis();
                    lastDataTime = lastContactTime;
                    pingExecutor = executor;
                }
                finally
                {
                    syncLock.unlock();
                }

                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        runPingThread(executor);
                    }
                });
            }

            private void runPingThread(ExecutorService executor) {
                // Ping the tag with an empty transceive now and then, until the connection is closed,
                // the tag is lost or no data has been exchanged for too long.
                while (true)
                {
                    syncLock.lock();
                    try
                    {
                        if (executor != pingExecutor || !open)
                            // We're gone!
                            return;

                        long beforeTransceive = System.currentTimeMillis();
                        long pingLoopSleepDuration;
                        // Pings update only lastContactTime, so this allowance shrinks unless real
                        // data flows.
                        long maxTagIdleTime = MAX_CONNECTION_IDLE_TIME_MS - (beforeTransceive - lastDataTime);
                        if (maxTagIdleTime >= 0)
                        {
                            // Still young enough. Ping if there's time to ping.
                            pingLoopSleepDuration = Math.min(minimumPingInterval, lastContactTime + minimumPingInterval - beforeTransceive);
                            if (pingLoopSleepDuration <= 0)
                            {
                                // Time to ping.
                                try
                                {
                                    // The empty command goes straight to the inner connection,
                                    // bypassing this wrapper's transceive, so it refreshes neither
                                    // timestamp; the line after the catch updates the contact
                                    // time.
                                    innerConnection.transceive(new byte[] { });
                                }
                                catch (TagLostException e) {
                                    // A lost tag ends this thread but leaves open set to true;
                                    // only close clears it.
                                    Log.w(LOG_TAG, "Tag lost while expecting the connection to be open. Terminanting bugfix thread.");
                                    return;
                                }
                                catch (Exception e) {
                                    // Ignored; only a lost tag ends the ping thread.
                                }
                                lastContactTime = System.currentTimeMillis();
                                continue;
                            }
                        }
                        else
                            // Too old.
                            return;

                        // Silently sleep between pings.
                        try
                        {
                            wakeUp.await(pingLoopSleepDuration, TimeUnit.MILLISECONDS);
                        }
                        catch (InterruptedException e)
                        {
                            return;
                        }
                    }
                    finally
                    {
                        syncLock.unlock();
                    }
                }
            }

            @Override
            public void close() throws IOException {
                if (!open)
                    // Already closed
                    return;

                open = false;

                if (syncLock.tryLock())
                {
                    // Signal PING thread
                    try
                    {
                        wakeUp.signalAll();
                    }
                    finally
                    {
                        syncLock.unlock();
                    }
                }

                try
                {
                    innerConnection.close();
                }
                finally
                {
                    // This must be done to let the ping executor terminate.
                    pingExecutor.shutdown();
                }

                // In this variant the wait sits outside the finally, so it is skipped when the
                // inner close throws. It is bounded at twice the ping interval, for example 124 ms
                // for the default.
                try
                {
                    pingExecutor.awaitTermination(minimumPingInterval * 2, TimeUnit.MILLISECONDS);
                }
                catch (InterruptedException e) {} // Don't care.
            }

            @Override
            public String describe() {
                return "applyNfcPresenceCheckWorkaround->" + innerConnection.describe();
            }
        };
    }
}
