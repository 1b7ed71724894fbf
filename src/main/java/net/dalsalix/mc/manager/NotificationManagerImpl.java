/*
 * Polls the server for each registered user's pending notifications and acts on each one through
 * the key manager: renewing or deleting a stored key, updating push records, or refreshing the
 * RCL. After each one it deletes the notification on the server. The all-users entry point first
 * waits for a pending logon and then runs the per-user poll for every user. The per-user poll
 * fetches the list over REST and hands it to processNotifications, which runs processNotification
 * on each entry and makes one delayed second pass over the failures. pollingPromises is the shared
 * state: it holds the outstanding poll per user id, so repeated calls join the running poll
 * instead of starting another. Failures are logged at each level and do not stop the other users
 * or notifications from being handled.
 */
package net.dalsalix.mc.manager;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dalsalix.mc.concurrent.Async;
import net.dalsalix.mc.concurrent.AsyncResult;
import net.dalsalix.mc.concurrent.CancellationToken;
import net.dalsalix.mc.concurrent.CancellationTokens;
import net.dalsalix.mc.concurrent.LoopResult;
import net.dalsalix.mc.concurrent.Promise;
import net.dalsalix.mc.model.CryptArtifacts;
import net.dalsalix.mc.model.Notification;
import net.dalsalix.mc.model.QueryCryptArtifactsResult;
import net.dalsalix.mc.model.User;
import net.dalsalix.mc.rest.HttpRequest;
import net.dalsalix.mc.rest.RestHandler;
import net.dalsalix.mc.rest.UriFactory;
import net.dalsalix.mc.time.ServerClock;
import net.dalsalix.mc.utils.Action;
import net.dalsalix.mc.utils.Func;
import net.dalsalix.mc.utils.Func1;
import net.dalsalix.mc.utils.Holder;
import net.dalsalix.mc.utils.Log;

public class NotificationManagerImpl implements NotificationManager
{
    private static final String TAG = NotificationManagerImpl.class.getSimpleName();

    private final RestHandler restHandler;

    private final UriFactory uriFactory;

    private final ServerClock serverClock;

    /**
     * Supplies the list of users to poll and the pending-logon wait that comes before a full poll.
     */
    private final UserManager userManager;

    /**
     * Holds the stored crypt artifacts and performs the key, push-record and RCL operations that
     * notifications trigger.
     */
    private final KeyManager keyManager;

    /**
     * Outstanding poll requests, per user.
     */
    private final Map<String, Promise<Void>> pollingPromises;

    public NotificationManagerImpl(
            RestHandler restHandler,
            UriFactory uriFactory,
            ServerClock serverClock,
            UserManager userManager,
            KeyManager keyManager)
    {
        this.restHandler = restHandler;
        this.uriFactory = uriFactory;
        this.serverClock = serverClock;
        this.userManager = userManager;
        this.keyManager = keyManager;

        // Starts empty; a user's entry lives from the start of that user's poll until the poll's
        // finally step removes it.
        this.pollingPromises = new HashMap<>();
    }

    @Override
    public Promise<Void> pollForNotificationsAsync()
    {
        // Wait for a pending logon first.
        final CancellationToken token = CancellationTokens.None;
        // The token is None, so neither the logon wait nor the polls started here can be
        // cancelled; the returned promise settles after the foreach over all users has settled.
        return Async.firstAsync(
                new Func()
                {
                    public Object invoke()
                    {
                        return userManager.waitForPendingLogonAsync(token);
                    }
                })
                .continueAsyncOnUi(new Func1<Void, Promise<Void>, Exception>()
                {
                    @Override
                    public Promise<Void> invoke(Void aVoid) throws Exception
                    {
                        // Poll notifications on all registered users.
                        return Async.foreachAsync(
                                userManager.getUsers(),
                                new Func1<User, Promise<LoopResult>, Exception>()
                                {
                                    @Override
                                    public Promise<LoopResult> invoke(final User user) throws Exception
                                    {
                                        // This may return a poll already running for the same
                                        // user, in which case the loop waits on that shared
                                        // promise instead of sending a new request.
                                        return pollForNotificationsAsync(user)
                                                .catchOnUi(new Func1<Exception, Void, Exception>()
                                                {
                                                    @Override
                                                    public Void invoke(Exception e) throws Exception
                                                    {
                                                        // Ignore poll exceptions so the remaining users are still polled.
                                                        Log.w(TAG, "Couldn't poll for notification for user " + user.getId() + ".", e);
                                                        return null;
                                                    }
                                                })
                                                .asConst(LoopResult.Continue);
                                    }
                                });
                    }
                });
    }

    /**
     * Polls are deduplicated by user id, while the request URI is built from the mobile id.
     */
    @Override
    public Promise<Void> pollForNotificationsAsync(final User user)
    {
        final CancellationToken token = CancellationTokens.None;

        // Already polling for this user?
        if (pollingPromises.containsKey(user.getId()))
        {
            // A second call made while a poll is pending gets the same promise, so only one GET is
            // in flight per user.
            return pollingPromises.get(user.getId());
        }

        // No -- start polling!
        final String uri = uriFactory.getGetNotificationsUri(user.getMobileId());
        // The anonymous TypeToken subclass keeps the generic type ArrayList<Notification> at
        // runtime, so Gson can deserialize the response body into that list.
        final Type forType = new TypeToken<ArrayList<Notification>>()
        {
        }.getType();

        // The GET result goes to processNotifications, whose retry loop absorbs per-notification
        // failures; the finally step runs whether the request succeeds or fails, so a failed poll
        // still frees the user's slot.
        Promise<Void> pollingPromise = restHandler.<Void, ArrayList<Notification>>executeRequest(uri, HttpRequest.HttpMethod.GET, null, forType, token)
                .continueAsyncOnUi(new Func1<ArrayList<Notification>, Promise<Void>, Exception>()
                {
                    @Override
                    public Promise<Void> invoke(ArrayList<Notification> notifications) throws Exception
                    {
                        return processNotifications(user, notifications, token);
                    }
                })
                .finallyOnUi(new Action()
                {
                    @Override
                    public void invoke()
                    {
                        // Done processing notifications; allow polling again.
                        pollingPromises.remove(user.getId());
                    }
                });

        // Remember the outstanding poll for this user.
        pollingPromises.put(user.getId(), pollingPromise);
        // The entry is stored before the promise is returned, so a later call for the same user id
        // finds it while this poll is pending.
        return pollingPromise;
    }

    /**
     * Processes notifications of a user.
     * Retries once after 10s if there is at least one notification which could not be processed.
     *
     * @param user          User.
     * @param notifications Notifications.
     * @param token         Cancellation token.
     * @return A void promise.
     */
    private Promise<Void> processNotifications(
            final User user,
            List<Notification> notifications,
            final CancellationToken token)
    {
        // attempts counts completed passes over the list.
        final Holder<Integer> attempts = new Holder<>(0);
        // pending is the list the next pass walks: every received notification at first, then only
        // the failures of the previous pass.
        final Holder<List<Notification>> pending = new Holder<>(notifications);

        // Example: with three notifications of which one fails, pass one handles all three and
        // leaves one in failed. attempts becomes 1, the loop waits through delayAsync(10000), and
        // pass two handles only that one. attempts then becomes 2 and the loop breaks even if it
        // failed again, so each notification is tried at most twice and per-notification failures
        // never reject the returned promise.
        return Async.loopAsync(
                new Func()
                {
                    @Override
                    public Object invoke()
                    {
                        // A new failed list is made for each pass, so the retry pass collects only
                        // what failed in that pass.
                        final List<Notification> failed = new ArrayList<Notification>();

                        return Async.foreachAsync(pending.value, new Func1<Notification, Promise<LoopResult>, Exception>()
                        {
                            @Override
                            public Promise<LoopResult> invoke(final Notification notification) throws Exception
                            {
                                // A notification whose handler or server-side delete rejects is
                                // recorded in failed, and the foreach goes on with the next one.
                                return processNotification(user.getId(), user.getMobileId(), notification, token)
                                        .catchOnUi(new Func1<Exception, Void, Exception>()
                                        {
                                            @Override
                                            public Void invoke(Exception e) throws Exception
                                            {
                                                Log.w(TAG, "Couldn't process notification " + notification.getId() + ".", e);
                                                failed.add(notification);
                                                return null;
                                            }
                                        })
                                        .asConst(LoopResult.Continue);
                            }
                        }).continueAsyncOnUi(new Func1<Void, Promise<LoopResult>, Exception>()
                        {
                            @Override
                            public Promise<LoopResult> invoke(Void aVoid) throws Exception
                            {
                                // Counted after the whole pass settles, so the check sees 1 after
                                // the first pass and 2 after the second.
                                attempts.value++;

                                // Retries only after the first pass and only if something failed;
                                // an empty failed list ends the loop at once, without the delay.
                                if (attempts.value < 2 && !failed.isEmpty())
                                {
                                    pending.value = failed;
                                    return Async.delayAsync(10000).asConst(LoopResult.Continue);
                                }

                                return Async.PromiseFromResult(LoopResult.Break);
                            }
                        });
                    }
                });
    }

    /**
     * Processes a notification.
     *
     * @param userId       User id.
     * @param mobileId     Mobile id.
     * @param notification The notification.
     * @return A promise.
     */
    private Promise<Void> processNotification(
            final String userId,
            final String mobileId,
            final Notification notification,
            final CancellationToken cancellationToken)
    {
        // Dispatches on the notification type, then deletes the notification on the server. If the
        // handler fails, the delete step is skipped and the error is logged, so the notification
        // stays on the server for a later poll. Errors are logged here and passed on, so the
        // caller can retry the notification.
        try
        {
            // Switching on a null enum would throw a NullPointerException, so null is handled in
            // its own branch before the switch.
            Notification.NotificationType notificationType = notification.getNotificationType();

            // Stays null for a null or unhandled type; it is then replaced by a false result
            // below, so such a notification is still deleted on the server.
            Promise<Boolean> notificationProcessingPromise = null;

            if (notificationType == null)
            {
                Log.w(TAG, "unknown notification type: " + notificationType);
            }
            else
            {
                switch (notificationType)
                {
                    case RenewKey:
                        // A soft renewal doesn't delete the current key.
                        boolean softstop = parseBoolProperty(notification.getProps(), "soft", false);
                        // With soft=true this passes delete=false and renew=true, so only new
                        // artifacts are queried; otherwise a matching stored key is deleted first
                        // and then renewed.
                        notificationProcessingPromise = deleteOrRenewKeyAsync(
                                userId,
                                mobileId,
                                notification.getLockId(),
                                notification.getMobileKeyId(),
                                !softstop,
                                true,
                                cancellationToken);
                        break;
                    // Passes delete=true and renew=false, so the promise resolves true and the
                    // server delete asks for an urgent poll.
                    case DeleteKey:
                        // No more crypt artifacts, please...
                        notificationProcessingPromise = deleteOrRenewKeyAsync(
                                userId,
                                mobileId,
                                notification.getLockId(),
                                notification.getMobileKeyId(),
                                true,
                                false,
                                cancellationToken);
                        break;
                    case UpdatePushRecords:
                        // Update pushes
                        notificationProcessingPromise = updatePushRecordsAsync(mobileId, notification.getLockId(), cancellationToken);
                        break;
                    case UpdateRcl:
                        // Update RCL
                        notificationProcessingPromise = updateRclAsync(userId, mobileId, notification.getLockId(), cancellationToken);
                        break;
                    default:
                        Log.w(TAG, "unknown notification type: " + notificationType);
                        break;
                }
            }

            if (notificationProcessingPromise == null)
            {
                // false means the delete request does not ask for an urgent poll.
                notificationProcessingPromise = Async.PromiseFromResult(false);
            }

            return notificationProcessingPromise
                    .continueAsyncOnUi(new Func1<Boolean, Promise<Void>, Exception>()
                    {
                        @Override
                        public Promise<Void> invoke(Boolean requiresUrgentPoll) throws Exception
                        {
                            // Delete the notification on the server.
                            String url = uriFactory.getDeleteNotification(
                                    mobileId,
                                    notification.getId(),
                                    requiresUrgentPoll);

                            // Runs only after the handler promise resolves, with the handler's
                            // boolean passed as requiresUrgentPoll; the response body is dropped
                            // through asVoid.
                            return restHandler.executeRequest(
                                    url,
                                    HttpRequest.HttpMethod.DELETE,
                                    null,
                                    null,
                                    cancellationToken).asVoid();
                        }
                    })
                    .continueOnUiWithAsyncResult(new Func1<AsyncResult<? extends Void>, Void, Exception>()
                    {
                        @Override
                        public Void invoke(AsyncResult<? extends Void> asyncResult) throws Exception
                        {
                            try
                            {
                                // get() surfaces a failure from either the handler or the delete
                                // request; rethrowing it lets processNotifications record the
                                // notification as failed.
                                asyncResult.get();
                            }
                            catch (Exception e)
                            {
                                Log.e(TAG, "Couldn't process notification.", e);
                                throw e;
                            }
                            return null;
                        }
                    });
        }
        catch (Exception ex)
        {
            // Catches exceptions thrown while building the chain, such as from
            // getCryptArtifactsForMobile or deleteKey, which deleteOrRenewKeyAsync calls before it
            // returns a promise; they are turned into a rejected promise, so callers have one
            // failure path.
            Log.e(TAG, "Couldn't process notification.", ex);
            return Async.PromiseFromException(ex);
        }
    }

    /**
     * A null map or a missing key gives defaultValue, and a Boolean is returned as is. Anything
     * else goes through Boolean.parseBoolean on its string form, which is true only for "true" in
     * any letter case, so "yes" or 1 give false rather than the default.
     */
    private static boolean parseBoolProperty(Map<String, Object> props, String propertyName, boolean defaultValue)
    {
        if (props == null)
        {
            return defaultValue;
        }

        Object value = props.get(propertyName);
        if (value == null)
        {
            return defaultValue;
        }

        if (value instanceof Boolean)
        {
            return (boolean) value;
        }

        return Boolean.parseBoolean(value.toString());
    }

    /**
     * Turns completion of the push-record update into true, so the notification's delete asks for
     * an urgent poll; a failure propagates and the delete is skipped.
     */
    private Promise<Boolean> updatePushRecordsAsync(String mobileId, String lockId, CancellationToken token)
    {
        return keyManager.updatePushRecordsAsync(mobileId, lockId, token)
                .continueOnUi(new Func1<Void, Boolean, Exception>()
                {
                    @Override
                    public Boolean invoke(Void aVoid) throws Exception
                    {
                        return true;
                    }
                });
    }

    /**
     * Like updatePushRecordsAsync but for an RCL refresh: completion becomes true.
     */
    private Promise<Boolean> updateRclAsync(String userId, String mobileId, String lockId, CancellationToken token)
    {
        return keyManager.refreshRclAsync(userId, mobileId, lockId, token)
                .continueOnUi(new Func1<Void, Boolean, Exception>()
                {
                    @Override
                    public Boolean invoke(Void aVoid) throws Exception
                    {
                        return true;
                    }
                });
    }

    /**
     * Deletes key data if the artifacts id matches the provided key id, and/or renews key data.
     */
    private Promise<Boolean> deleteOrRenewKeyAsync(final String userId, final String mobileId, final String lockId, final String keyId, boolean delete, boolean renew, final CancellationToken token)
    {
        // Deletes only when artifacts are stored for this user, mobile and lock and keyId is null
        // or equals their id; with nothing stored, nothing is deleted. These calls are synchronous
        // and finish before any renewal starts.
        if (delete)
        {
            CryptArtifacts ca = keyManager.getCryptArtifactsForMobile(userId, mobileId, lockId);
            if (ca != null)
            {
                String artifactsId = ca.getId();
                if (keyId == null || keyId.equals(artifactsId))
                {
                    // keyId is passed on as received, so it is null when the notification named no
                    // key.
                    keyManager.deleteKey(userId, mobileId, lockId, keyId);
                }
            }
        }

        if (renew)
        {
            // Both trailing arguments are null. The stored artifacts are read again after the
            // query: for keyId k1, new artifacts k2 give true and artifacts still k1 give false,
            // while no artifacts or a null keyId give true.
            return keyManager.queryNewOrRenewCryptArtifactsAsync(userId, mobileId, lockId, null, null, token)
                    .continueOnUi(new Func1<QueryCryptArtifactsResult, Boolean, Exception>()
                    {
                        @Override
                        public Boolean invoke(QueryCryptArtifactsResult result) throws Exception
                        {
                            CryptArtifacts ca = keyManager.getCryptArtifactsForMobile(userId, mobileId, lockId);
                            // true unless the stored artifacts still carry the given key id.
                            return ca == null || keyId == null || !keyId.equals(ca.getId());
                        }
                    });
        }

        // Reached only when renew is false, as for DeleteKey, so a delete-only request resolves
        // true.
        return Async.PromiseFromResult(true);
    }
}
