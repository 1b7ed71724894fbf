/*
 * Implements owner lookup and owner creation as single REST calls. URIs come from the URI factory,
 * and RestHandler sends each request and deserializes the reply into the requested type.
 */
package net.dalsalix.mc.manager;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import net.dalsalix.mc.concurrent.CancellationToken;
import net.dalsalix.mc.concurrent.Promise;
import net.dalsalix.mc.model.Lock;
import net.dalsalix.mc.model.Owner;
import net.dalsalix.mc.rest.HttpRequest;
import net.dalsalix.mc.rest.RestHandler;
import net.dalsalix.mc.rest.UriFactory;

public class OwnerManagerImpl implements OwnerManager
{
    private final UriFactory uriFactory;

    private final RestHandler restHandler;

    public OwnerManagerImpl(
            UriFactory uriFactory,
            RestHandler restHandler)
    {
        this.uriFactory = uriFactory;
        this.restHandler = restHandler;
    }

    @Override
    public Promise<List<Lock>> getLocksAsync(String ownerId, CancellationToken token)
    {
        String uri = uriFactory.getBoundLocksUri(ownerId);
        // The TypeToken subclass keeps ArrayList<Lock> at runtime, so the JSON reply becomes a
        // list of locks.
        Type forType = new TypeToken<ArrayList<Lock>>()
        {
        }.getType();

        return restHandler.executeRequest(uri, HttpRequest.HttpMethod.GET, null, forType, token);
    }

    @Override
    public Promise<Owner> createOwner(String name, CancellationToken token)
    {
        // The request body carries a null id and the given name; the created owner is read back
        // from the PUT response as an Owner.
        Owner data = new Owner(null, name);
        String uri = uriFactory.getOwnerBaseUri();

        return restHandler.executeRequest(uri, HttpRequest.HttpMethod.PUT, data, Owner.class, token);
    }
}
