/*
 * Keeps the signed-in user in a DAO under one partition key and talks to a REST backend to
 * authenticate, fetch user info and register the device's cloud messaging token as a "mobile" for
 * that user. A logon first logs off every stored user, waits for those log-offs, then runs
 * authentication plus user info alongside the token fetch, registers the mobile and stores the
 * user with its mobile id and sign-in time. A log-off deregisters the mobile as best effort,
 * notifies observers, deletes the user and clears all cookies. Token change events update or
 * create the mobile of each stored user. A nested handler passes re-authentication requests to
 * async observers and shares one running promise per IP user name.
 */
package net.dalsalix.mc.manager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.dalsalix.mc.concurrent.Async;
import net.dalsalix.mc.concurrent.AsyncResult;
import net.dalsalix.mc.concurrent.CancellationToken;
import net.dalsalix.mc.concurrent.CancellationTokens;
import net.dalsalix.mc.concurrent.LoopResult;
import net.dalsalix.mc.concurrent.Promise;
import net.dalsalix.mc.dao.Dao;
import net.dalsalix.mc.dao.DataContext;
import net.dalsalix.mc.model.Agreement;
import net.dalsalix.mc.model.AuthenticationRequest;
import net.dalsalix.mc.model.Identity;
import net.dalsalix.mc.model.Mobile;
import net.dalsalix.mc.model.User;
import net.dalsalix.mc.rest.HttpRequest;
import net.dalsalix.mc.rest.RestHandler;
import net.dalsalix.mc.rest.UriFactory;
import net.dalsalix.mc.utils.AsyncObservable;
import net.dalsalix.mc.utils.AsyncObserverSubject;
import net.dalsalix.mc.utils.Holder;
import net.dalsalix.mc.utils.Log;
import net.dalsalix.mc.utils.Observable;
import net.dalsalix.mc.utils.ObserverSubject;

import static net.dalsalix.mc.concurrent.Async.PromiseFromException;
import static net.dalsalix.mc.concurrent.Async.PromiseFromResult;
import static net.dalsalix.mc.concurrent.Async.foreachAsync;
import static net.dalsalix.mc.concurrent.Async.whenAll;
import static net.dalsalix.mc.concurrent.Async.whenAllWithAsyncResults;

public class UserManagerImpl implements UserManager
{
    private final static String TAG = UserManagerImpl.class.getSimpleName();
    /**
     * Every DAO call in this class uses this same key, so all users live in one partition and
     * getUsers returns that whole partition.
     */
    private final static String PARTITION_KEY = "";

    private final Dao<User> userDao;
    private final CookieManager cookieManager;

    /**
     * Invoked in logOff before the user is deleted from the DAO, so observers can still read the
     * stored record.
     */
    private final ObserverSubject<User> onLogoff = new ObserverSubject<>();

    /**
     * Shared with the nested handler, which invokes it; outside code subscribes through
     * getReAuthenticationObservable.
     */
    private final AsyncObserverSubject<User> reAuthenticationObserverSubject = new AsyncObserverSubject<>();
    private final ReAuthenticationHandler reAuthenticationHandler;

    private final RestHandler restHandler;
    private final CloudMessagingManager cloudMessagingManager;
    private final ConfigManager configManager;

    private final UriFactory uriFactory;

    /**
     * Holds each logon chain from the moment authenticateAsync builds it until it settles, so
     * waitForPendingLogonAsync can wait for logons already started.
     */
    private final Set<Promise<?>> pendingLogonPromises = new HashSet<>();

    public UserManagerImpl(DataContext dataContext,
                           CookieManager cookieManager,
                           UriFactory uriFactory,
                           RestHandler restHandler,
                           CloudMessagingManager cloudMessagingManager,
                           ConfigManager configManager)
    {
        // These three are not null-checked; cloudMessagingManager may be null and every use below
        // tests for that.
        this.restHandler = restHandler;
        this.cloudMessagingManager = cloudMessagingManager;
        this.configManager = configManager;

        if(dataContext == null || dataContext.getUserDao() == null)
            throw new IllegalArgumentException("invalid DataContext");
        if(cookieManager == null)
            throw new IllegalArgumentException("CookieManager must not be null");

        this.cookieManager = cookieManager;
        userDao = dataContext.getUserDao();
        this.uriFactory = uriFactory;
        // The handler keeps a reference to this manager but only calls hasUsers and getUsers when
        // invoked, never during construction.
        reAuthenticationHandler = new ReAuthenticationHandlerImpl(this, reAuthenticationObserverSubject);

        // Each token change runs updateCloudMessagingToken, whose promise is handed back to the
        // async observable.
        if(cloudMessagingManager != null)
            cloudMessagingManager.getAsyncTokenChangedObservable().addObserver(token -> updateCloudMessagingToken(token));
    }

    @Override
    public List<User> getUsers()
    {
        // The DAO may return null, which becomes an empty list so callers can call size() and
        // isEmpty() without a null check.
        List<User> users = this.userDao.getAll(PARTITION_KEY);
        if(users != null)
            return users;
        return new ArrayList<>();
    }

    @Override
    public Promise<User> getUserByIdAsync(String id, boolean updateFromServer, CancellationToken ct)
    {
        // Only the first stored user can match; any other id, or a null id, ends in a rejected
        // promise with IllegalStateException.
        User user = getFirstUser();
        if(user != null && user.getId().equals(id))
        {
            if(updateFromServer)
            {
                // The server copy replaces the stored user, so the local sign-in time and mobile
                // id are carried over; without the mobile id the next token change would register
                // a new mobile and logOff would skip deregistration.
                return this.getUserInfo(ct)
                    .continueOnUi(newUser -> {
                        // keep the locally known sign-in data on the fresh user info
                        newUser.setSignInTime(user.getSignInTime());
                        newUser.setMobileId(user.getMobileId());
                        this.addUser(newUser);
                        return newUser;
                    })
                    .catchOnUi(e -> {
                        // A failed refresh never rejects; the caller gets the cached user instead.
                        Log.w(TAG, "Failed to fetch UserInfo. Return cached value", e);
                        return user;
                    });
            }
            else
            {
                return PromiseFromResult(user);
            }
        }

        return PromiseFromException( new IllegalStateException("User not found") );
    }

    @Override
    public boolean hasUsers()
    {
        List<User> users = this.getUsers();
        return users != null && !users.isEmpty();
    }

    @Override
    public User getFirstUser()
    {
        List<User> allUsers = getUsers();

        if(allUsers == null || allUsers.size() == 0)
        {
            return null;
        }

        // TODO: We currently support at most 1 logged in user at a time.
        return allUsers.get(0);
    }

    @Override
    public Promise<Void> logOff( User user, CancellationToken ct )
    {
        // Order: deregister the mobile, release the token, notify observers, delete the user, then
        // clear cookies. A failed deregistration is logged and swallowed, so the local log-off
        // still runs.
        return deregisterMobileAsync(user, ct)
            .catchOnUi(e -> {
                // try to unregister mobile is best effort. if it didn't work we do not need to handle the device token anymore.
                Log.w(TAG, "Unregister mobile failed.", e);
                return null;
            })
            .continueOnUi(v -> {
                if(cloudMessagingManager != null)
                    cloudMessagingManager.cloudMessagingTokenReleased();

                onLogoff.invoke(user);
                this.userDao.delete(PARTITION_KEY, user.getId());
                cookieManager.removeAll();
                return null;
            });
    }

    @Override
    public Observable<User> getLogoffObservable()
    {
        return onLogoff.getObservable();
    }

    @Override
    public Promise<User> reAuthenticateAsync( Identity identity, CancellationToken ct )
    {
        // Unlike authenticateAsync this sends no agreements, logs nobody off, registers no mobile
        // and does not save the returned user info.
        return authenticate(identity.getIpId(), identity.getIdToken(), null, ct)
            .continueAsyncOnUi(v -> getUserInfo(ct));
    }

    @Override
    public Promise<User> authenticateAsync( Identity identity, CancellationToken ct )
    {
        return this.authenticateAsync( identity, null, ct );
    }

    @Override
    public Promise<User> authenticateAsync(Identity identity,  List<Agreement> agreements, CancellationToken ct)
    {
        // Read once before the chain starts, so the values sent to registerMobileAsync come from
        // the moment the logon began.
        final String androidId = configManager.getAndroidId();
        final String deviceId = configManager.getDeviceId();

        List<Promise<Void>> logOffs = new ArrayList<>();
        if( this.getUsers().size() > 0 )
        {
            Log.w(TAG, "It is at least one another user signed in. Multi user is not supported yed. Other users get logged out now");
            // A copy is iterated because each logOff later deletes its user from the DAO.
            List<User> allUsers = new ArrayList<>(getUsers());
            for( User user : allUsers )
            {
                // The log-offs are awaited below, so that their clearing of the cookies cannot
                // remove the session of the new authentication.
                logOffs.add(this.logOff(user, ct));
            }
        }

        // Once the other users are logged off, authentication plus user info and the token fetch
        // run concurrently. Results are indexed in argument order: 0 is the user, 1 is the token.
        Promise<User> promise = whenAll(logOffs).continueAsyncOnUi(loggedOff -> whenAllWithAsyncResults(

                authenticate(identity.getIpId(), identity.getIdToken(), agreements, ct)
                        .continueAsyncOnUi( v -> getUserInfo(ct) ),

                (cloudMessagingManager != null)
                        ? cloudMessagingManager.getCloudMessagingTokenAsync()
                        : PromiseFromResult(null)

        )).continueAsyncOnUi(userAndTokenResults -> {
            // Results come back in argument order: index 0 is the User from getUserInfo and index
            // 1 the token. Without a cloud messaging manager the token is null and the mobile is
            // registered with a null token.
            User user = (User) userAndTokenResults.get(0).get();
            String cloudMessagingToken = (String) userAndTokenResults.get(1).get();

            return registerMobileAsync(user, deviceId, androidId, cloudMessagingToken, ct)
                    .continueOnUi(mobile -> {
                        // The mobile id and sign-in time are set before the save, so the stored
                        // user already carries them.
                        user.setMobileId(mobile.getId());
                        user.setSignInTime(new Date());
                        this.addUser(user);
                        return user;
                    });
        });

        // The set holds the inner chain while the caller gets the finallyOnUi promise; the entry
        // is removed whether the logon succeeds or fails.
        pendingLogonPromises.add(promise);

        return promise.finallyOnUi( () -> pendingLogonPromises.remove(promise));
    }

    @Override
    public Promise<Void> waitForPendingLogonAsync(CancellationToken ct)
    {
        // With no logon running the promise resolves at once with null.
        if(pendingLogonPromises.isEmpty())
            return PromiseFromResult(null);

        Log.d(TAG,"A logon process is pending - waiting for it to complete.");
        // A copy is passed because the finallyOnUi callbacks remove entries from the set while
        // this waits; asVoid drops the individual User results.
        return whenAll(new ArrayList<>(pendingLogonPromises))
                .asVoid()
                .finallyOnUi( () -> Log.d(TAG, "Waiting for pending logons completed."));
    }

    @Override
    public AsyncObservable<User> getReAuthenticationObservable()
    {
        return this.reAuthenticationObserverSubject.getObservable();
    }

    @Override
    public ReAuthenticationHandler getReAuthenticationHandler()
    {
        return this.reAuthenticationHandler;
    }

    private Promise<Void> authenticate(String ipId, String idToken, List<Agreement> agreements, CancellationToken ct )
    {
        // POSTs the identity provider id, id token and optional agreements; the response body is
        // ignored (Void), and the session it creates is what cookieManager.removeAll in logOff
        // clears.
        AuthenticationRequest authRequest = new AuthenticationRequest(ipId, idToken, agreements);
        String uri = this.uriFactory.getAuthenticationUri();
        return this.restHandler.executeRequest(
                uri,
                HttpRequest.HttpMethod.POST,
                authRequest,
                Void.class,
                ct);
    }

    private Promise<User> getUserInfo( CancellationToken ct )
    {
        String uri = this.uriFactory.getUserInfoUri(true);
        return restHandler.executeRequest(
                uri,
                HttpRequest.HttpMethod.GET,
                null,
                User.class,
                ct);
    }

    private void addUser( User user )
    {
        // A user without a non-empty id is rejected with IllegalArgumentException, since the id is
        // the DAO key.
        if(user == null || user.getId() == null || user.getId().isEmpty())
        {
            throw new IllegalArgumentException("user was null or invalid");
        }

        this.userDao.save(PARTITION_KEY, user.getId(), user);
    }

    private Promise<Boolean> updateCloudMessagingToken( String cloudMessagingToken )
    {
        // An empty or null token is only logged; users with a mobile id then fail in
        // updateCloudMessagingTokenAsync, while users without one still register with that token.
        if(cloudMessagingToken == null || cloudMessagingToken.isEmpty())
        {
            Log.e(TAG,"token was null or empty. Can not refresh ");
        }

        List<User> users = new ArrayList<>(getUsers());
        // Token updates come from an observer callback and have no caller token, so they cannot be
        // cancelled.
        CancellationToken ct = CancellationTokens.None;

        // Works on a snapshot of the users; every branch ends in LoopResult.Continue even after a
        // failure, so one user's error does not stop the others, and the overall result is always
        // false.
        return Async.foreachAsync(users, user -> {

            if(user == null)
            {
                Log.e(TAG, "User is null. Can not update cloud messaging token");
                return Async.PromiseFromResult(LoopResult.Continue);
            }

            // No mobile id means no registration yet, so a new mobile is created instead of
            // updated.
            if(user.getMobileId() == null)
            {
                final String androidId = configManager.getAndroidId();
                final String deviceId = configManager.getDeviceId();

                return registerMobileAsync(user, deviceId, androidId, cloudMessagingToken, ct)
                    .continueOnUi( m -> {
                        Log.d(TAG, "mobile was successfully registered: " + m.getId());
                        // Saved on the user, so later token changes update this mobile and log
                        // off deregisters it; a user logged off meanwhile is not stored again.
                        user.setMobileId(m.getId());
                        // The user is stored again only if it is still in the DAO.
                        if (this.userDao.get(PARTITION_KEY, user.getId()) != null)
                            this.addUser(user);
                        return null;
                    })
                    .catchOnUi( e -> {
                        Log.e(TAG, "Failed to update cloud messaging token", e);
                        return null;
                    })
                    .asConst(LoopResult.Continue);
            }

            return this.updateCloudMessagingTokenAsync(user, cloudMessagingToken, ct)
                    .continueOnUi( mobile -> {
                        Log.d(TAG,"cloud message token was successfully updated for mobile " + mobile.getId());
                        return null;
                    })
                    .catchOnUi( e -> {
                        Log.e(TAG, "Failed to update cloud messaging token", e);
                        return null;
                    })
                    .asConst(LoopResult.Continue);

        }).asConst(false);
    }

    private Promise<Mobile> registerMobileAsync( User user, String deviceId, String androidId, String cloudMessagingToken, CancellationToken ct )
    {
        // register the new device/mobile token to the server
        Mobile mobileRegistration = new Mobile(null, deviceId, androidId, cloudMessagingToken);
        // PUT to the create URI with a null mobile id; the returned Mobile carries the id the
        // caller then stores on the user.
        String uri = this.uriFactory.getCreateMobileUri(user.getId());
        return restHandler.executeRequest(
                uri,
                HttpRequest.HttpMethod.PUT,
                mobileRegistration,
                Mobile.class,
                ct);
    }

    /**
     * Rejects instead of throwing: null user, null or empty token, or a user without mobile id
     * each give a failed promise.
     */
    private Promise<Mobile> updateCloudMessagingTokenAsync( User user, String cloudMessagingToken, CancellationToken ct )
    {
        if(user == null)
            return Async.PromiseFromException(new IllegalArgumentException("user must not be null"));
        if(cloudMessagingToken == null || cloudMessagingToken.isEmpty())
            return Async.PromiseFromException(new IllegalArgumentException("cloudMessagingToken must not be null"));

        String mobileId = user.getMobileId();
        if(mobileId == null)
            return Async.PromiseFromException(new IllegalStateException("user has no cloud messaging registration"));
        // Only the existing mobile id and the new token are sent; device and Android ids stay
        // null.
        Mobile mobileRegistration = new Mobile(mobileId, null, null, cloudMessagingToken);

        String uri = uriFactory.getUpdateMobileUri(user.getId(), mobileId);

        return restHandler.executeRequest(
                uri,
                HttpRequest.HttpMethod.PUT,
                mobileRegistration,
                Mobile.class,
                ct);
    }

    private Promise<Void> deregisterMobileAsync( User user,  CancellationToken ct )
    {
        if(user == null)
            return Async.PromiseFromException( new IllegalArgumentException("user must not be null"));

        String mobileId = user.getMobileId();
        // A user who never registered a mobile has nothing to deregister, so this resolves with
        // null and logOff continues normally.
        if(mobileId == null)
            return Async.PromiseFromResult(null);

        Mobile mobileRegistration = new Mobile(mobileId, null, null, null);
        String uri = uriFactory.getUpdateMobileUri(user.getId(), mobileId);


        // DELETE on the same URI used for updates, with a body and no response type.
        return restHandler.executeRequest(
                uri,
                HttpRequest.HttpMethod.DELETE,
                mobileRegistration,
                null,
                ct);
    }

    /**
     * Makes concurrent re-authentication requests for the same IP user name share one promise from
     * the observer subject, and reports whether any user was re-authenticated.
     */
    static class ReAuthenticationHandlerImpl implements ReAuthenticationHandler
    {
        /**
         * When true, logs every removal from the running-promise map.
         */
        private static final boolean DEBUG = false;

        /**
         * Keyed by IP user name; an entry exists only while that user's re-authentication is
         * running.
         */
        private final Map<String, Promise<Boolean>> reAuthenticationPromises = new HashMap<>();
        private final UserManager userManager;
        private final AsyncObserverSubject<User> reAuthenticationObserverSubject;

        private ReAuthenticationHandlerImpl(UserManager userManager, AsyncObserverSubject<User> reAuthenticationObserverSubject)
        {
            this.userManager = userManager;
            this.reAuthenticationObserverSubject = reAuthenticationObserverSubject;
        }

        @Override
        public Promise<Boolean> invoke( CancellationToken ct)
        {
            // With no stored users there is nothing to re-authenticate, so this resolves false
            // without invoking observers.
            if(!userManager.hasUsers())
            {
                Log.e(TAG, "executeRequestAsync: no user to re authenticate");
                return PromiseFromResult(false);
            }

            final List<User> usersToReAuthenticate = userManager.getUsers();

            // The lambdas cannot assign a local variable, so the flag sits in a Holder. Example:
            // two users whose re-authentication yields false then true ends with true, because a
            // later false never resets it.
            final Holder<Boolean> hasReAuthenticated = new Holder<>(false);

            return foreachAsync( usersToReAuthenticate,
                    user -> reAuthenticate(user).continueOnUi(reAuthenticated ->
                    {
                        if(reAuthenticated)
                            hasReAuthenticated.value = true;
                        return LoopResult.Continue;
                    }))
                    .continueOnUi(v -> hasReAuthenticated.value);
        }

        private Promise<Boolean> reAuthenticate(final User userToReAuthenticate)
        {
            //Is there a running reAuthentication promises for the given user
            if(reAuthenticationPromises.containsKey(userToReAuthenticate.getIpUserName()))
            {
                // A second caller gets the running promise instead of invoking the observers
                // again.
                return this.reAuthenticationPromises.get(userToReAuthenticate.getIpUserName());
            }

            // The observers' combined Boolean result becomes this user's re-authentication
            // outcome.
            final Promise<Boolean> reAuthenticatePromise = this.reAuthenticationObserverSubject.invoke(userToReAuthenticate);
            this.reAuthenticationPromises.put(userToReAuthenticate.getIpUserName(), reAuthenticatePromise);

            // The entry is removed on success and on failure, so the next call for this user
            // starts a fresh attempt.
            reAuthenticatePromise.finallyOnUi(() -> {
                Promise<Boolean> oldPromise = this.reAuthenticationPromises.remove(userToReAuthenticate.getIpUserName());
                if(DEBUG) Log.d(TAG, "REMOVED " + oldPromise + " FROM reAuthenticationPromises MAP");
            });

            return reAuthenticatePromise;
        }
    }
}
