/*
 * Caches crypt artifacts per mobile device and lock, key grants per user and push packages per
 * lock in DAOs from the data context, and fetches or renews them over REST. New or renewed
 * artifacts go through queryNewOrRenewCryptArtifactsAsync, which shares one request per device and
 * lock, and then through processNewCryptArtifactsAsync. That method reconciles old and new
 * artifacts, stores the result, drops replaced grants and starts a grant refresh. Most changes to
 * stored keys, grants or deleted push packages fire the key-update observable, and a user-change
 * event wipes that user's key and grant partitions.
 */
package net.dalsalix.mc.manager;

import android.util.Base64;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dalsalix.mc.concurrent.Async;
import net.dalsalix.mc.concurrent.AsyncCallback;
import net.dalsalix.mc.concurrent.AsyncResult;
import net.dalsalix.mc.concurrent.CancellationToken;
import net.dalsalix.mc.concurrent.CancellationTokens;
import net.dalsalix.mc.concurrent.Promise;
import net.dalsalix.mc.dao.Dao;
import net.dalsalix.mc.dao.DataContext;
import net.dalsalix.mc.model.CryptArtifacts;
import net.dalsalix.mc.model.Grant;
import net.dalsalix.mc.model.KeyRequest;
import net.dalsalix.mc.model.Lock;
import net.dalsalix.mc.model.LockType;
import net.dalsalix.mc.model.PushPackage;
import net.dalsalix.mc.model.QueryCryptArtifactsResult;
import net.dalsalix.mc.model.RevocationListDto;
import net.dalsalix.mc.model.User;
import net.dalsalix.mc.model.webview.CachedKeyInformation;
import net.dalsalix.mc.rest.HttpRequest;
import net.dalsalix.mc.rest.RestHandler;
import net.dalsalix.mc.rest.UriFactory;
import net.dalsalix.mc.time.ServerClock;
import net.dalsalix.mc.tlcp.Constants;
import net.dalsalix.mc.utils.Action;
import net.dalsalix.mc.utils.Action1;
import net.dalsalix.mc.utils.Func;
import net.dalsalix.mc.utils.Func1;
import net.dalsalix.mc.utils.Log;
import net.dalsalix.mc.utils.Observable;
import net.dalsalix.mc.utils.ObserverSubject;
import net.dalsalix.mc.utils.TkDateTimeUtils;

/** Helper class to manage crypt artifacts. */
public class KeyManagerImpl
        implements KeyManager
{
    /**
     * Every user-change event, not only a logoff, is routed to onLogoff, which clears the
     * partitions of the user carried by the event.
     */
    public KeyManagerImpl(
            ServerClock serverClock,
            DataContext dataContext,
            UriFactory uriFactory,
            RestHandler restHandler,
            Observable<User> onUserChanged,
            UserManager userManager)
    {
        this.serverClock = serverClock;
        this.dataContext = dataContext;
        this.uriFactory = uriFactory;
        this.restHandler = restHandler;
        this.userManager = userManager;
        // The subject always fires with a null payload, so observers only learn that something
        // changed, not what changed.
        this.observerKeyUpdate = new ObserverSubject<>();

        // Remove keys on logoff.
        onUserChanged.addObserver(new Action1<User, RuntimeException>()
            {
                @Override
                public void invoke(User event)
                {
                    onLogoff(event);
                }
            });
    }

    public Observable<Void> getKeyUpdateObservable()
    {
        return observerKeyUpdate.getObservable();
    }

    /**
     * Returns false without deleting only when an expected id is given and the stored artifacts
     * carry a different one. With a null expected id the entry is deleted unconditionally and no
     * grant cleanup happens. Each path that deletes also notifies observers.
     */
    public boolean deleteKey(String userId, String mobileDeviceId, String lockId, String oldCryptArtifactsId)
    {
        Dao keyDao = dataContext.getKeyDao();
        if(oldCryptArtifactsId != null)
        {
            // Delete key only if the id is matching.
            CryptArtifacts oldArtifacts = (CryptArtifacts)keyDao.get(mobileDeviceId, lockId);
            // Keeps a newer key that replaced the expected one, e.g. expected id "A" while "B" is
            // stored leaves "B" in place.
            if(!oldCryptArtifactsId.equals(oldArtifacts.getId()))
                return false;

            // The linked grant lives in the user's partition, so it can only be removed when both
            // the user id and the grant id are known.
            if(userId != null && oldArtifacts.getGrantId() != null)
                deleteKeyGrant(userId, oldArtifacts.getGrantId());
        }

        keyDao.delete(mobileDeviceId, lockId);
        // Observers are notified even if no entry existed under this device and lock.
        observerKeyUpdate.invoke(null);

        return true;
    }

    private void deleteKeyGrant(String userId, String grantId)
    {
        Dao keyGrantDao = dataContext.getKeyGrantDao();
        keyGrantDao.delete(userId, grantId);
    }

    /**
     * Keyed by "deviceId;##;lockId" (e.g. device "d1", lock "L7" gives "d1;##;L7") and holding the
     * in-flight promise, so overlapping callers for the same pair share one request; entries are
     * removed when the chain finishes.
     */
    private final Map<String, Promise<QueryCryptArtifactsResult>> pendingQueryKeyRequests = new HashMap<>();

    /**
     * A cache hit resolves with a result flagged true, and a server response yields one flagged
     * false. Expired cached artifacts are deleted by getCryptArtifactsForMobile first, so they are
     * requested anew without replacement info.
     */
    public Promise<QueryCryptArtifactsResult> queryNewOrRenewCryptArtifactsAsync(
            String userId,
            String mobileDeviceId,
            final String lockId,
            Long currentRclSerialNo,
            final Date referenceDate,
            final CancellationToken cancellationToken)
    {
        Log.d(TAG, "Querying new crypt artifacts: begin");

        // Make sure that there is only one request running for this device/lock
        final String keyRequestUri = mobileDeviceId + ";##;" + lockId;
        if (pendingQueryKeyRequests.containsKey(keyRequestUri))
            return pendingQueryKeyRequests.get(keyRequestUri);

        CryptArtifacts oldArtifacts = getCryptArtifactsForMobile(userId, mobileDeviceId, lockId);

        // Try to renew the crypt artifacts if required.
        if(!shouldTryRenew(oldArtifacts, currentRclSerialNo, referenceDate))
            return Async.<QueryCryptArtifactsResult>PromiseFromResult(oldArtifacts == null ? null : new QueryCryptArtifactsResult(oldArtifacts, true));

        // The request URL carries the device and the supported firmware version constant.
        final String url = uriFactory.getRequestKeyUri(mobileDeviceId, Constants.SUPPORTED_FW_VERSION_UNTIL_INCL);
        KeyRequest.ReplacementInfo replacementInfo = null;
        // When cached artifacts exist, their id goes out as replacement info; a response with the
        // same id is later treated as a renewal rather than a replacement.
        if (oldArtifacts != null)
            replacementInfo = new KeyRequest.ReplacementInfo(oldArtifacts.getId());

        KeyRequest keyRequest = new KeyRequest(lockId, currentRclSerialNo, replacementInfo);

        // Effectively final copy so the anonymous continuation can capture it.
        final CryptArtifacts finalOldArtifacts = oldArtifacts;
        Promise<QueryCryptArtifactsResult> promise = restHandler.<KeyRequest, CryptArtifacts>executeRequest(url, HttpRequest.HttpMethod.POST, keyRequest, CryptArtifacts.class, cancellationToken)
                .continueOnUi(new Func1<CryptArtifacts, QueryCryptArtifactsResult, Exception>()
                    {
                        @Override
                        public QueryCryptArtifactsResult invoke(CryptArtifacts cryptArtifacts)
                        {
                            return processNewCryptArtifactsAsync(mobileDeviceId, userId, finalOldArtifacts, cryptArtifacts);
                        }
                    });

        // Registered before the cleanup is chained, so a caller that arrives while the request
        // runs gets this promise. The finallyOnUi step removes the entry whether the chain
        // succeeds or fails.
        pendingQueryKeyRequests.put(keyRequestUri, promise);
        promise = promise.finallyOnUi(new Action<RuntimeException>()
            {
                @Override
                public void invoke()
                {
                    pendingQueryKeyRequests.remove(keyRequestUri);
                }
            });

        return promise;
    }

    /**
     * Runs synchronously despite its name; only the grant refresh it starts is asynchronous. It
     * updates the server clock, reconciles old and new artifacts, saves the new ones and notifies
     * observers once. It returns a result flagged false that may hold null artifacts.
     */
    private QueryCryptArtifactsResult processNewCryptArtifactsAsync(String mobileDeviceId, String userId, CryptArtifacts oldArtifacts, CryptArtifacts newArtifacts)
    {
        Dao keyDao = dataContext.getKeyDao();
        boolean notifyChanged = false;

        // Save crypt artifacts, if any, and notify observers later.

        // Update reference time based on server time.
        if(newArtifacts != null && newArtifacts.getNow() != null)
            serverClock.setServerTime(newArtifacts.getNow());

        // Crypt artifacts were replaced.
        if(newArtifacts== null || oldArtifacts == null || newArtifacts.getId() == null || !newArtifacts.getId().equals(oldArtifacts.getId()))
        {
            // Delete old crypt artifacts.
            if (oldArtifacts != null && oldArtifacts.getLockId() != null)
            {
                // On replacement the old entry is removed under its own lock id, e.g. old id "A"
                // and new id "B" deletes "A", and the new artifacts are then saved below.
                keyDao.delete(mobileDeviceId, oldArtifacts.getLockId());
                notifyChanged = true;
            }
        }
        else // Crypt artifacts were renewed.
        {
            // Copy fields that were not deserialized from the returned crypt artifacts.
            if(newArtifacts.getKey() == null)
                newArtifacts.setKey(oldArtifacts.getKey());
            // Fields are copied only when null, so any value the server did return takes
            // precedence over the cached one.
            if(newArtifacts.getMobileArtifacts() == null)
                newArtifacts.setMobileArtifacts(oldArtifacts.getMobileArtifacts());
            if(newArtifacts.getServerItems() == null)
                newArtifacts.setServerItems(oldArtifacts.getServerItems());
        }

        // Delete old grant if it was replaced.
        if(userId != null && oldArtifacts != null && oldArtifacts.getGrantId() != null)
        {
            // A matching grant id keeps the cached grant, which is refreshed from the server
            // below; a missing or different one drops it.
            if(newArtifacts == null || !oldArtifacts.getGrantId().equals(newArtifacts.getGrantId()))
                deleteKeyGrant(userId, oldArtifacts.getGrantId());
        }

        // Save crypt artifacts if there are new ones.
        if (newArtifacts != null)
        {
            // Artifacts without a lock id are not stored, but they are still returned and can
            // still trigger the grant query.
            if(newArtifacts.getLockId() != null)
            {
                // Save selected crypt artifacts
                keyDao.save(mobileDeviceId, newArtifacts.getLockId(), newArtifacts);
                notifyChanged = true;
            }

            Log.d(TAG, "Querying new crypt artifacts: completed, starting querying grants.");

            // Query key grant
            if(userId != null && newArtifacts.getGrantId() != null)
            {
                // forceUpdate makes the server copy replace any cached grant. The None token keeps
                // the refresh from being cancelled with the caller, and its outcome is only
                // logged, so a failure doesn't affect the returned result.
                queryKeyGrantAsync(userId, newArtifacts.getGrantId(), true, CancellationTokens.None).register(new AsyncCallback<Grant>()
                    {
                        @Override
                        public void onResult(AsyncResult<? extends Grant> result)
                        {
                            try
                            {
                                result.get();
                                Log.d(TAG, "Querying key grant: completed.");
                            }
                            catch (Exception e)
                            {
                                Log.w(TAG, "Querying key grant: failed.", e);
                            }
                        }
                    });
            }
        }

        // One notification covers the deletion and the save together.
        if(notifyChanged)
            observerKeyUpdate.invoke(null);

        return new QueryCryptArtifactsResult(newArtifacts, false);
    }

    /**
     * Returns true when the reference date is null, when validBefore is missing or empty, or when
     * the date can't be parsed. It also returns true when no revocation list is cached and the
     * caller's RCL serial is unknown or below the cached one. Otherwise it returns true only once
     * the reference date reaches validBefore.
     */
    private boolean shouldTryRenew(CryptArtifacts cryptArtifacts, Long currentRclSerialNo, Date referenceDate)
    {
        if(referenceDate == null)
            return true;

        // No old crypt artifacts? Then we still should try to get new ones.
        if(cryptArtifacts == null || cryptArtifacts.getValidBefore() == null || "".equals(cryptArtifacts.getValidBefore()))
            return true;

        // Example: cached serial 5 and caller serial 3 with no cached list triggers a renewal;
        // caller serial 5 falls through to the date check.
        if(cryptArtifacts.getRevocationList() == null && (currentRclSerialNo == null || currentRclSerialNo < cryptArtifacts.getRclSerialNumber()))
            return true;

        try
        {
            Date oldDate = TkDateTimeUtils.parseRfcDate(cryptArtifacts.getValidBefore());
            // Equality counts as expired: validBefore 10:00 and reference 10:00 renews, while
            // reference 09:59 keeps the old artifacts.
            return !referenceDate.before(oldDate);
        }
        catch(Exception ex)
        {
            Log.e(TAG, "Couldn't parse old crypt artifacts date.", ex);
            // An unparsable date leads to a renewal attempt instead of keeping the artifacts.
            return true;
        }
    }

    public CryptArtifacts getCryptArtifactsFromCache(User user, String lockId)
    {
        return getCryptArtifactsForMobile(user.getId(), user.getMobileId(), lockId);
    }

    /**
     * Artifacts without validBefore are returned as stored. Expired ones are deleted together with
     * their linked grant when userId is given, observers are notified, and null is returned.
     */
    public CryptArtifacts getCryptArtifactsForMobile(
            String userId,
            String mobileDeviceId,
            String lockId)
    {
        Dao dao = dataContext.getKeyDao();
        CryptArtifacts cryptArtifacts = (CryptArtifacts)dao.get(mobileDeviceId, lockId);

        if(cryptArtifacts == null)
            return null;

        // Check if crypt artifacts are valid. Delete if invalid.
        if (cryptArtifacts.getValidBefore() != null)
        {
            Date cryptArtifactsDate = TkDateTimeUtils.parseRfcDate(cryptArtifacts.getValidBefore());
            // Uses the server-synchronized clock, which processNewCryptArtifactsAsync updates from
            // response timestamps.
            Date currentDate = serverClock.getTime().getBestTime();
            if (currentDate.after(cryptArtifactsDate))
            {
                // Passing the stored id makes deleteKey's id check pass.
                deleteKey(userId, mobileDeviceId, lockId, cryptArtifacts.getId());
                return null;
            }
        }

        return cryptArtifacts;
    }


    /**
     * Device artifacts share one fixed partition key ("") with the device id as entry key; neither
     * this save nor the delete below notifies observers.
     */
    public void saveCryptArtifactsForDevice(String deviceId, CryptArtifacts cryptArtifacts)
    {
        Dao dao = dataContext.getKeyDao();
        dao.save("", deviceId, cryptArtifacts);
    }

    public void deleteCryptArtifactsForDevice(String deviceId)
    {
        Dao dao = dataContext.getKeyDao();
        dao.delete("", deviceId);
    }

    /**
     * Uses the same fixed partition, so the expiry deletion and its notification apply to device
     * artifacts too.
     */
    public CryptArtifacts getCryptArtifactsForDevice(String userId, String deviceId)
    {
        return getCryptArtifactsForMobile(userId, "", deviceId);
    }

    /**
     * Deletes whole partitions: keys under the mobile id and grants under the user id. Push
     * packages are left in place.
     */
    private void onLogoff(User user)
    {
        dataContext.getKeyDao().deletePartition(user.getMobileId());
        dataContext.getKeyGrantDao().deletePartition(user.getId());

        observerKeyUpdate.invoke(null);
    }

    /**
     * Resolves to null at once when no unexpired artifacts are cached. Otherwise it fetches the
     * revocation list for the cached serial and applies it on the UI; the promise fails if the
     * cached artifacts are gone by then.
     */
    public Promise<Void> refreshRclAsync(String userId, final String mobileDeviceId, final String lockId, final CancellationToken cancellationToken)
    {
        CryptArtifacts cryptArtifacts = getCryptArtifactsForMobile(userId, mobileDeviceId, lockId);

        if(cryptArtifacts == null)
            return Async.PromiseFromResult((Void)null);

        long rclSerialNo = cryptArtifacts.getRclSerialNumber();

        String uri = uriFactory.getRefreshRclUri(mobileDeviceId, lockId, rclSerialNo);

        return restHandler.<Void, RevocationListDto>executeRequest(uri, HttpRequest.HttpMethod.GET, null, RevocationListDto.class, cancellationToken)
                .continueOnUi(new Func1<RevocationListDto, Void, Exception>()
                    {
                        @Override
                        public Void invoke(RevocationListDto rclDto)
                        {
                            // Re-read because the entry may have expired or been replaced while
                            // the request ran.
                            CryptArtifacts cryptArtifacts = getCryptArtifactsForMobile(userId, mobileDeviceId, lockId);

                            if(cryptArtifacts == null)
                                throw new IllegalStateException();

                            if(rclDto == null || rclDto.getRcl() == null)
                                return null;

                            // Example: cached serial 7 and response serial 6 is ignored; a
                            // response with serial 7 or higher is stored.
                            if (cryptArtifacts.getRclSerialNumber() > rclDto.getRclSerialNo()) // outdated information
                                return null;

                            cryptArtifacts.setRclSerialNumber(rclDto.getRclSerialNo());
                            cryptArtifacts.setRevocationList(rclDto.getRcl());

                            dataContext.getKeyDao().save(mobileDeviceId, lockId, cryptArtifacts);
                            observerKeyUpdate.invoke(null);
                            return null;
                        }
                    });
    }

    public Promise<Void> updatePushRecordsAsync(final String mobileDeviceId, final String lockId, final CancellationToken cancellationToken)
    {
        // TypeToken keeps the generic element type, which a plain class literal would lose, so the
        // list deserializes as PushPackage items.
        Type type = new TypeToken<ArrayList<PushPackage>>(){}.getType();

        String uri = uriFactory.getUpdatePushRecordsUri(mobileDeviceId, lockId);
        return restHandler.<Void, ArrayList<PushPackage>>executeRequest(uri, HttpRequest.HttpMethod.GET, null, type, cancellationToken)
                .continueOnUi(new Func1<ArrayList<PushPackage>, Void, Exception>()
                    {
                        @Override
                        public Void invoke(ArrayList<PushPackage> items)
                        {
                            Dao dao = dataContext.getPushPackageDao();
                            // Saved wrapped in PushPackage.List under the lock id, without
                            // notifying observers; getPushPackages reads this value back.
                            dao.save("", lockId, new PushPackage.List(items));
                            return null;
                        }
                    });
    }

    public List<PushPackage> getPushPackages(String lockId)
    {
        Dao dao = dataContext.getPushPackageDao();
        return (List<PushPackage>)dao.get("", lockId);
    }

    public void deletePushPackages(String lockId)
    {
        Dao dao = dataContext.getPushPackageDao();
        dao.delete("", lockId);
        // Unlike the save path, deleting push packages notifies observers.
        observerKeyUpdate.invoke(null);
    }

    /**
     * A null grant id resolves to null, and a cached grant is returned unless forceUpdate is set.
     * Otherwise the server copy replaces the cache, or deletes the entry when it is null.
     * Observers are notified only if the grant differs from the cached one by equals, or was
     * removed.
     */
    public Promise<Grant> queryKeyGrantAsync(final String userId, final String grantId, boolean forceUpdate, final CancellationToken cancellationToken)
    {
        final Dao dao = dataContext.getKeyGrantDao();

        if(grantId == null)
            return Async.PromiseFromResult(null);

        Grant cachedGrant;
        // DAO errors become a failed promise instead of being thrown to the caller.
        try
        {
            cachedGrant = (Grant)dao.get(userId, grantId);
        }
        catch(Exception ex)
        {
            return Async.PromiseFromException(ex);
        }

        if(!forceUpdate && cachedGrant != null)
            return Async.PromiseFromResult(cachedGrant);

        String uri = uriFactory.getUserGrantUri(userId, grantId);
        return restHandler.<Void, Grant>executeRequest(uri, HttpRequest.HttpMethod.GET, null, Grant.class, cancellationToken)
                .continueOnUi(new Func1<Grant, Grant, Exception>()
                    {
                        @Override
                        public Grant invoke(Grant grant)
                        {
                            if(grant == null)
                                dao.delete(userId, grantId);
                            else
                                dao.save(userId, grantId, grant);

                            // Example: cached null and server null gives no notification, and
                            // cached grant G with server null notifies.
                            if ((grant != null && (!grant.equals(cachedGrant)))
                                    || (grant == null && cachedGrant != null))
                            {
                                observerKeyUpdate.invoke(null);
                            }
                            return grant;
                        }
                    });
    }

    /**
     * Loads every cached artifact in the user's mobile partition, skipping nulls and without an
     * expiry check, and maps each one to CachedKeyInformation with its grant. Keys without a grant
     * id are first refetched by id and run through processNewCryptArtifactsAsync, so a newly
     * attached grant gets stored.
     */
    public Promise<List<CachedKeyInformation>> queryLocalKeysAsync(final User user, final boolean forceUpdate, final CancellationToken cancellationToken)
    {
        final Dao dao = dataContext.getKeyDao();
        final String userId = user.getId();
        final String mobileDeviceId = user.getMobileId();

        List keys = dao.getAll(mobileDeviceId);
        List<CryptArtifacts> cryptArtifactsList = new ArrayList<>();

        for (Object key : keys)
        {
            CryptArtifacts cryptArtifacts = (CryptArtifacts)key;

            if (cryptArtifacts == null)
                continue;

            cryptArtifactsList.add(cryptArtifacts);
        }


        return Async.foreachResAsync(cryptArtifactsList, new Func1<CryptArtifacts, Promise<CachedKeyInformation>, Exception>()
                {
                    @Override
                    public Promise<CachedKeyInformation> invoke(final CryptArtifacts key) throws Exception
                    {
                        Promise<CryptArtifacts> cryptArtifactsPro = Async.PromiseFromResult(key);

                        // The key is not bound to a grant. Get the key from the server, this might have attached a new key grant.
                        if (key.getGrantId() == null)
                        {
                            final String url = uriFactory.getGetKeyUri(mobileDeviceId, key.getId());

                            cryptArtifactsPro = Async.firstAsync(new Func<Promise<CryptArtifacts>, RuntimeException>()
                            {
                                @Override
                                public Promise<CryptArtifacts> invoke()
                                {
                                    return restHandler.<Void, CryptArtifacts>executeRequest(url, HttpRequest.HttpMethod.GET, null, CryptArtifacts.class, cancellationToken);
                                }
                            })
                                    .continueOnUi(new Func1<CryptArtifacts, CryptArtifacts, Exception>()
                                    {
                                        @Override
                                        public CryptArtifacts invoke(CryptArtifacts result)
                                        {
                                            // Passing the cached key as the old artifacts makes a
                                            // same-id response merge as a renewal, while a
                                            // different id deletes the old entry.
                                            QueryCryptArtifactsResult qcaResult = processNewCryptArtifactsAsync(mobileDeviceId, userId, key, result);
                                            return qcaResult == null ? null : qcaResult.getCryptArtifacts();
                                        }
                                    });
                        }

                        return cryptArtifactsPro.continueAsyncOnUi(new Func1<CryptArtifacts, Promise<CachedKeyInformation>, Exception>()
                        {
                            @Override
                            public Promise<CachedKeyInformation> invoke(final CryptArtifacts currentKey)
                            {
                                Promise<Grant> grantPro = Async.firstAsync(new Func<Promise<Grant>, RuntimeException>()
                                {
                                    @Override
                                    public Promise<Grant> invoke()
                                    {
                                        // A key still without a grant id resolves to a null grant
                                        // here.
                                        return queryKeyGrantAsync(userId, currentKey.getGrantId(), forceUpdate, cancellationToken);
                                    }
                                });

                                return grantPro.continueOnUiWithAsyncResult(new Func1<AsyncResult<? extends Grant>, CachedKeyInformation, Exception>()
                                    {
                                        @Override
                                        public CachedKeyInformation invoke(AsyncResult<? extends Grant> result)
                                        {
                                            Grant grant = null;
                                            try
                                            {
                                                grant = result.get();
                                            }
                                            catch (Exception ex)
                                            {
                                                // A grant failure is only logged, so the key is
                                                // still listed, with a null grant, and one bad grant
                                                // doesn't fail the whole list.
                                                Log.e(TAG, "fetching grant information failed", ex);
                                            }
                                            return new CachedKeyInformation(currentKey, grant);
                                        }
                                    });
                            }
                        });
                    }
                });
    }

    /**
     * Returns null when no cached grant matches the physical lock id.
     */
    public String getLockTypeIdFromKeyGrants(byte[] physicalLockId)
    {
        LockType lockType = getLockTypeFromKeyGrant(physicalLockId);
        return lockType != null ? lockType.getId() : null;
    }

    /**
     * Returns null for a null id. The id is compared in Base64 form against each known user's
     * cached grants, and the first bound lock that matches, in user and DAO order, supplies the
     * type. Example: bytes {0x01, 0x02} are compared as "AQI=".
     */
    public LockType getLockTypeFromKeyGrant(byte[] physicalLockId)
    {
        if (physicalLockId == null)
            return null;

        List<User> users = userManager.getUsers();

        Dao dao = dataContext.getKeyGrantDao();
        // NO_WRAP avoids the trailing newline that Base64.DEFAULT appends, which would make the
        // equals comparison fail.
        String physicalLockIdB64 = Base64.encodeToString(physicalLockId, Base64.NO_WRAP);

        // Iterate over all users and search for a valid key grant with that lockId
        for (User user : users)
        {
            if (user == null)
                continue;

            List<Grant> grants = dao.getAll(user.getId());
            for (Grant keyGrant : grants)
            {
                if (keyGrant == null)
                    continue;

                // Look up if the grant belongs to lock with the specified lockId
                Lock boundLock = keyGrant.getBoundLock();
                if (boundLock != null && physicalLockIdB64.equals(boundLock.getPhysicalLockId()))
                {
                    return boundLock.getLockType();
                }
            }
        }

        return null;
    }

    /**
     * Read for expiry checks and updated from server response timestamps.
     */
    private final ServerClock serverClock;
    private final DataContext dataContext;
    private final UriFactory uriFactory;
    private final RestHandler restHandler;
    private final UserManager userManager;

    private final ObserverSubject<Void> observerKeyUpdate;
    private static final String TAG = KeyManagerImpl.class.getSimpleName();
}
