package net.dalsalix.mc.manager;

import net.dalsalix.mc.concurrent.CancellationToken;
import net.dalsalix.mc.concurrent.Promise;
import net.dalsalix.mc.model.FirmwarePackage;

/**
 * This class retrieves firmware packages and their descriptions from the server.
 */
public interface FirmwareManager
{
    /**
     * Downloads a firmware package for a lock.
     *
     * @param tlcpLockId        The lock's id, Base64 encoded.
     * @param firmwarePackageId Firmware package id.
     * @param token             Cancellation token.
     * @return The firmware package, to be passed to
     * {@link CommandExecutionFacade#upgradeFirmware}.
     */
    Promise<FirmwarePackage> downloadFirmwareAsync(String tlcpLockId, String firmwarePackageId, CancellationToken token);

    /**
     * Queries the description of a firmware package.
     *
     * @param firmwarePackageId Firmware package id.
     * @param token             Cancellation token.
     * @return The firmware info.
     */
    Promise<FirmwarePackage.FirmwareInfo> getFirmwareInfoAsync(String firmwarePackageId, CancellationToken token);
}
