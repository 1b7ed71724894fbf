package net.dalsalix.mc.manager;

import java.util.List;

import net.dalsalix.mc.concurrent.CancellationToken;
import net.dalsalix.mc.concurrent.Promise;
import net.dalsalix.mc.model.Lock;
import net.dalsalix.mc.model.Owner;

/**
 * This class handles interactions with owners, such as retrieval of a list
 * of 'bound' locks and creation of owners.
 */
public interface OwnerManager
{
    /**
     * Queries the list of bound locks of a single owner.
     *
     * @param ownerId Owner id.
     * @param token   Cancellation token.
     * @return Collection of locks which this owner is bound to.
     */
    Promise<List<Lock>> getLocksAsync(String ownerId, CancellationToken token);

    /**
     * Creates an owner.
     *
     * @param name  Owner name.
     * @param token Cancellation token.
     * @return Newly created owner.
     */
    Promise<Owner> createOwner(String name, CancellationToken token);
}
