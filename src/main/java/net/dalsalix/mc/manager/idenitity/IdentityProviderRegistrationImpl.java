package net.dalsalix.mc.manager.idenitity;

import java.util.HashMap;
import java.util.Map;

import net.dalsalix.mc.concurrent.Async;
import net.dalsalix.mc.concurrent.AsyncException;
import net.dalsalix.mc.concurrent.CancellationToken;
import net.dalsalix.mc.concurrent.CancellationTokens;
import net.dalsalix.mc.concurrent.Promise;
import net.dalsalix.mc.error.TkException;
import net.dalsalix.mc.manager.UserManager;
import net.dalsalix.mc.model.User;
import net.dalsalix.mc.utils.Log;
import net.dalsalix.mc.utils.Observable;
import net.dalsalix.mc.utils.ObserverSubject;

/**
 * Keeps providers in a HashMap keyed by ipId and answers the user manager's re-authentication
 * requests by refreshing the token with the user's provider.
 */
public class IdentityProviderRegistrationImpl implements IdentityProviderRegistration {

    private static final String TAG = IdentityProviderRegistrationImpl.class.getSimpleName();
    private static final boolean DEBUG = false;

    private final UserManager userManager;

    private final Map<String, IdentityProvider> identityProviders = new HashMap<>();

    private final ObserverSubject<User> tokenRefreshFailedObserverSubject = new ObserverSubject<>();

    public IdentityProviderRegistrationImpl(UserManager userManager) {
        this.userManager = userManager;

        // The returned promise is ignored, so a failed refresh is seen only through logging and
        // the refresh-failed observer.
        this.userManager.getReAuthenticationObservable().addObserver((user) -> reAuthenticateAsync(user, CancellationTokens.None));
        // When a refresh fails with TokenRefreshFailed, the user is logged off locally and at the
        // provider. Both calls are started without waiting for either.
        getTokenRefreshFailedObserver().addObserver(user -> {
            Log.d(TAG, "Refresh token failed.");
            // Clean up.
            userManager.logOff(user, CancellationTokens.None);
            logOutAsync(user, CancellationTokens.None);
        });
    }

    /**
     * Registers an identity provider for a given IdentityProviderId.
     * @param ipId             The Id of the IdentityProvider.
     * @param identityProvider The IdentityProvider to register.
     */
    @Override
    public IdentityProviderRegistration registerIdentityProvider(String ipId, IdentityProvider identityProvider) {
        // A duplicate ipId throws instead of replacing the existing provider.
        IdentityProvider registeredIdentityProvider = this.identityProviders.get(ipId);
        if (registeredIdentityProvider != null) {
            throw new IllegalStateException("IdentityProvider with ipId " + ipId + " is already registered!");
        }
        this.identityProviders.put(ipId, identityProvider);
        return this;
    }

    /**
     * Registers an identity provider for a given IdentityProviderIds.
     * @param ipIds            The Ids of the IdentityProviders.
     * @param identityProvider The IdentityProvider to register.
     */
    @Override
    public IdentityProviderRegistration registerIdentityProvider(String[] ipIds, IdentityProvider identityProvider) {
        // Ids are registered in order. A duplicate in the middle throws after the earlier ids are
        // already registered, and they stay registered.
        for (String ipId : ipIds) {
            registerIdentityProvider(ipId, identityProvider);
        }
        return this;
    }

    /**
     * Return the identity provider which implements a given identity provider class.
     * @param clazz The identity provider class.
     * @return Returns the identity provider or null, if no identity provider was found or the identity provider doesn't implement the given class.
     */
    @Override
    public <T extends IdentityProvider> T getRegisteredIdentityProvider(Class<T> clazz) {
        // HashMap iteration order is unspecified, so with several matching providers the one
        // returned is not fixed.
        for(IdentityProvider identityProvider : this.identityProviders.values()) {
            if (clazz.isInstance(identityProvider)) {
                return clazz.cast(identityProvider);
            }
        }
        return null;
    }

    /**
     * Return the identity provider which implements a given identity provider class.
     * @param clazz The identity provider class.
     * @return Returns the identity provider or null, if no identity provider was found or the identity provider doesn't implement the given class.
     */
    @Override
    public <T extends IdentityProvider> T getRegisteredIdentityProvider(String ipId, Class<T> clazz) {
        IdentityProvider identityProvider = this.identityProviders.get(ipId);
        if (identityProvider == null) {
            return null;
        }

        if (clazz.isInstance(identityProvider)) {
            return clazz.cast(identityProvider);
        }
        return null;
    }

    /**
     * Returns the identity provider for a given IpId.
     * @param ipId The identity provider id (IpId).
     * @return Returns the identity provider or null, if no identity provider was found.
     */
    @Override
    public IdentityProvider getRegisteredIdentityProvider(String ipId) {
        return this.identityProviders.get(ipId);
    }

    /**
     * Gets the observer which gets triggered, if the refresh token call failed.
     */
    @Override
    public Observable<User> getTokenRefreshFailedObserver() {
        return this.tokenRefreshFailedObserverSubject.getObservable();
    }

    /**
     * Log out the user from the underlying identity provider.
     * @param user              The user which should be logged-off.
     * @param cancellationToken The cancellation token.
     */
    @Override
    public Promise<Void> logOutAsync(User user, CancellationToken cancellationToken) {
        String ipId = user.getIpId();
        IdentityProvider identityProvider = this.identityProviders.get(ipId);
        if (identityProvider == null) {
            // An unknown ipId gives a failed promise rather than a thrown exception.
            return Async.PromiseFromException(new IllegalStateException("IdentityProvider with ipId " + ipId + " not found!"));
        }

        return identityProvider.logOutAsync(user, cancellationToken);
    }

    private Promise<Boolean>reAuthenticateAsync(User user, CancellationToken cancellationToken) {
        String ipId = user.getIpId();
        IdentityProvider identityProvider = this.identityProviders.get(ipId);
        if (identityProvider == null) {
            // Without a provider the result is false, and the refresh-failed observer is not
            // fired.
            return Async.PromiseFromResult(false);
        }

        // The result is true only if both the token refresh and the backend re-authentication
        // succeed. A backend failure is turned into false here and never reaches the outer catch.
        return identityProvider
                .refreshToken(user, cancellationToken)
                .continueAsyncOnUi((identity) -> this.userManager
                    .reAuthenticateAsync(identity, cancellationToken)
                    .continueOnUi((u) -> true)
                    .catchOnUi((e) -> {
                        Log.e(TAG, "Re authentication against backend failed.", e);
                        return false;
                    })
                )
                .catchOnUi((e) -> {
                    // Unwrapping the AsyncException exposes the original exception, so the
                    // TkException error code check below can match it.
                    Exception ex = e;
                    if (ex instanceof AsyncException) {
                        ex = ((AsyncException)ex).getSyncSrcException();
                    }
                    Log.e(TAG, "Token refresh for ipId " + ipId + " failed.", ex);
                    if (ex instanceof TkException) {
                        // Only this error code fires the observer and so logs the user off. Any
                        // other failure just gives false and leaves the user logged in.
                        if (((TkException)ex).getErrorCode().equals(IdentityProviderErrorCodes.TokenRefreshFailed)) {
                            this.tokenRefreshFailedObserverSubject.invoke(user);
                        }
                    }
                    return false;
                });
    }
}
