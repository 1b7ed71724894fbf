/*
 * Maps an owner's grant operations onto REST calls: the UriFactory builds each URI from the owner
 * id and a card or grant id, and the RestHandler executes it with the cancellation token passed
 * through unchanged. The read deserializes into a grant list, while the create and the delete drop
 * the server's reply through asVoid, so their callers learn only success or failure. The two
 * injected collaborators are the only state.
 */
package net.dalsalix.mc.manager;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import net.dalsalix.mc.concurrent.CancellationToken;
import net.dalsalix.mc.concurrent.Promise;
import net.dalsalix.mc.model.Grant;
import net.dalsalix.mc.rest.HttpRequest;
import net.dalsalix.mc.rest.RestHandler;
import net.dalsalix.mc.rest.UriFactory;

public class GrantManagerImpl implements GrantManager
{
    private final UriFactory uriFactory;

    private final RestHandler restHandler;

    public GrantManagerImpl(
            UriFactory uriFactory,
            RestHandler restHandler)
    {
        this.uriFactory = uriFactory;
        this.restHandler = restHandler;
    }

    @Override
    public Promise<List<Grant>> getGrantsByBoundCardAsync(String ownerId, String boundCardId, CancellationToken token)
    {
        String uri = uriFactory.getGetBoundCardGrantsUri(ownerId, boundCardId);
        // The anonymous TypeToken subclass keeps the ArrayList<Grant> element type for
        // deserialization.
        Type forType = new TypeToken<ArrayList<Grant>>()
        {
        }.getType();

        return restHandler.executeRequest(uri, HttpRequest.HttpMethod.GET, null, forType, token);
    }

    @Override
    public Promise<Void> putGrantAsync(String ownerId, Grant grant, CancellationToken token)
    {
        // The grant is sent with a PUT to the owner's grants URI. The grant returned by the server
        // is dropped.
        String uri = uriFactory.getOwnerGrantsUri(ownerId);

        return restHandler.executeRequest(uri, HttpRequest.HttpMethod.PUT, grant, Grant.class, token)
                .asVoid();
    }

    @Override
    public Promise<Void> deleteGrantFromCardAsync(String ownerId, String grantId, CancellationToken token)
    {
        String uri = uriFactory.getOwnerGrantsDeleteFromCardUri(ownerId, grantId);

        // Removal from the card is sent as a POST with a null body; the reply is read as a String
        // only to be discarded by asVoid.
        return restHandler.executeRequest(uri, HttpRequest.HttpMethod.POST, null, String.class, token)
                .asVoid();
    }
}
