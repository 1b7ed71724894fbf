package net.dalsalix.mc.manager;

import java.util.List;

import net.dalsalix.mc.concurrent.CancellationToken;
import net.dalsalix.mc.concurrent.Promise;
import net.dalsalix.mc.model.Grant;

/**
 * This class handles an owner's grants, such as the grants of a bound card.
 */
public interface GrantManager
{
    /**
     * Queries the grants of a bound card.
     *
     * @param ownerId     Owner id.
     * @param boundCardId Bound card id.
     * @param token       Cancellation token.
     * @return The grants of the card.
     */
    Promise<List<Grant>> getGrantsByBoundCardAsync(String ownerId, String boundCardId, CancellationToken token);

    /**
     * Creates a grant.
     *
     * @param ownerId Owner id.
     * @param grant   The grant.
     * @param token   Cancellation token.
     */
    Promise<Void> putGrantAsync(String ownerId, Grant grant, CancellationToken token);

    /**
     * Deletes a grant from the card it is bound to.
     *
     * @param ownerId Owner id.
     * @param grantId Grant id.
     * @param token   Cancellation token.
     */
    Promise<Void> deleteGrantFromCardAsync(String ownerId, String grantId, CancellationToken token);
}
