/*
 * Fetches firmware data from the server: each method asks the UriFactory for a URI, issues a GET
 * through the RestHandler with a null body argument, and returns the handler's promise typed to
 * the expected model class. The cancellation token is passed through unchanged, and the two
 * collaborators set in the constructor are the only state.
 */
package net.dalsalix.mc.manager;

import net.dalsalix.mc.concurrent.CancellationToken;
import net.dalsalix.mc.concurrent.Promise;
import net.dalsalix.mc.model.FirmwarePackage;
import net.dalsalix.mc.rest.HttpRequest;
import net.dalsalix.mc.rest.RestHandler;
import net.dalsalix.mc.rest.UriFactory;

public class FirmwareManagerImpl implements FirmwareManager
{
    private final UriFactory uriFactory;

    private final RestHandler restHandler;

    public FirmwareManagerImpl(
            UriFactory uriFactory,
            RestHandler restHandler)
    {
        this.uriFactory = uriFactory;
        this.restHandler = restHandler;
    }

    @Override
    public Promise<FirmwarePackage> downloadFirmwareAsync(String tlcpLockId, String firmwarePackageId, CancellationToken token)
    {
        String uri = uriFactory.getDownloadFirmwareUri(tlcpLockId, firmwarePackageId);

        return restHandler.executeRequest(uri, HttpRequest.HttpMethod.GET, null, FirmwarePackage.class, token);
    }

    @Override
    public Promise<FirmwarePackage.FirmwareInfo> getFirmwareInfoAsync(String firmwarePackageId, CancellationToken token)
    {
        // Only the package id goes into this URI; unlike the download, the lock id plays no part.
        String uri = uriFactory.getFirmwareInfoUri(firmwarePackageId);

        return restHandler.executeRequest(uri, HttpRequest.HttpMethod.GET, null, FirmwarePackage.FirmwareInfo.class, token);
    }
}
