package net.dalsalix.mc.manager.idenitity;

import net.dalsalix.mc.concurrent.CancellationToken;
import net.dalsalix.mc.concurrent.Promise;
import net.dalsalix.mc.model.User;
import net.dalsalix.mc.utils.Observable;

/**
 * Maps identity provider ids to providers. Each id holds at most one provider, and registering an
 * id twice throws in the implementation. One provider may be registered under several ids. The
 * register methods return the registry so calls can be chained. The class-based lookup without an
 * id returns the first match from an unordered map, so the result can vary if several providers
 * implement the class.
 */
public interface IdentityProviderRegistration {

    /**
     * Registers an identity provider for a given IdentityProviderId.
     * @param ipId The Id of the IdentityProvider.
     * @param identityProvider The IdentityProvider to register.
     */
    IdentityProviderRegistration registerIdentityProvider(String ipId, IdentityProvider identityProvider);

    /**
     * Registers an identity provider for a given IdentityProviderIds.
     * @param ipIds The Ids of the IdentityProviders.
     * @param identityProvider The IdentityProvider to register.
     */
    IdentityProviderRegistration registerIdentityProvider(String[] ipIds, IdentityProvider identityProvider);

    /**
     * Return the identity provider which implements a given identity provider class.
     * @param clazz The identity provider class.
     * @return Returns the identity provider or null, if no identity provider was found or the identity provider doesn't implement the given class.
     */
     <T extends IdentityProvider> T getRegisteredIdentityProvider(Class<T> clazz);

    /**
     * Return the identity provider which implements a given identity provider class.
     * @param clazz The identity provider class.
     * @return Returns the identity provider or null, if no identity provider was found or the identity provider doesn't implement the given class.
     */
    <T extends IdentityProvider> T getRegisteredIdentityProvider(String ipId, Class<T> clazz);

    /**
     * Returns the identity provider for a given IpId.
     * @param ipId The identity provider id (IpId).
     * @return Returns the identity provider or null, if no identity provider was found.
     */
    IdentityProvider getRegisteredIdentityProvider(String ipId);

    /**
     * Gets the observer which gets triggered, if the refresh token call failed.
     */
    Observable<User> getTokenRefreshFailedObserver();

    /**
     * Log out the user from the underlying identity provider.
     * @param user The user which should be logged-off.
     * @param cancellationToken The cancellation token.
     */
    Promise<Void> logOutAsync(User user, CancellationToken cancellationToken);
}
