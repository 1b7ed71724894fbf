package net.dalsalix.mc.manager.idenitity;

import net.dalsalix.mc.concurrent.CancellationToken;
import net.dalsalix.mc.concurrent.Promise;
import net.dalsalix.mc.model.Identity;
import net.dalsalix.mc.model.User;

/**
 * A generic representation of an identity provider.
 */
public interface IdentityProvider {

    /**
     * Refreshes the token with the underlying identity registered for ipId.
     * @param user The user whose identity should be refreshed.
     * @param token The cancellation token.
     */
    Promise<Identity> refreshToken(User user, CancellationToken token);

    /**
     * Logs out the user again from the underlying identity provider.
     * @param user The user who should be logged-off.
     * @param cancellationToken The cancellation token.
     */
    Promise<Void> logOutAsync(User user, CancellationToken cancellationToken);
}
