package net.dalsalix.mc.manager.idenitity;

import net.dalsalix.mc.concurrent.CancellationToken;
import net.dalsalix.mc.concurrent.Promise;
import net.dalsalix.mc.model.Identity;

/**
 * Represents a generic password based identity provider.
 */
public interface PasswordIdentityProvider extends IdentityProvider
{

    /**
     * Identity provider specific sign in.
     */
    Promise<Identity> signInWithPassword(String username, String password, CancellationToken cancellationToken);
}
