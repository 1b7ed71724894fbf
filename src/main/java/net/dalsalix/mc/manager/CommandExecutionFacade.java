package net.dalsalix.mc.manager;

import net.dalsalix.mc.concurrent.CancellationToken;
import net.dalsalix.mc.concurrent.Promise;
import net.dalsalix.mc.model.AdminModeOperationType;
import net.dalsalix.mc.model.CommandResult;
import net.dalsalix.mc.model.CryptArtifacts;
import net.dalsalix.mc.model.FirmwarePackage;
import net.dalsalix.mc.model.PublicStateInfo;
import net.dalsalix.mc.model.SyncLockCommandResult;
import net.dalsalix.mc.model.TkLockMode;
import net.dalsalix.mc.tlcp.TlcpConnection;
import net.dalsalix.mc.tlcp.model.GetCustomCommandsDescriptorCommand;
import net.dalsalix.mc.tlcp.model.RebindCommand;
import net.dalsalix.mc.utils.Action1;
import net.dalsalix.nfc.NdefConnection;

/** Facade to facilitate the command execution and TLCP protocol details. */
public interface CommandExecutionFacade {

    /** Trigger the lock action of a lock. */
    Promise<CommandResult> triggerLockAsync(TlcpConnection lockdeviceConnection, CancellationToken cancellationToken);


    /** Syncs a lock. Offline. */
    Promise<CommandResult.CommandResultCode> syncLockOfflineAsync(final TlcpConnection lockdeviceConnection, CancellationToken cancellationToken);


    /** Syncs a lock. Online. */
    Promise<SyncLockCommandResult> syncLockOnlineAsync(final TlcpConnection lockdeviceConnection, final Integer timeout,
                                                              final Action1<Float, RuntimeException> progressCallback,
                                                              final CancellationToken cancellationToken);

    /** Queries the public state. */
    Promise<PublicStateInfo> queryPublicStateAsync(TlcpConnection lockdeviceConnection, CancellationToken cancellationToken);

    /** Changes the admin mode of the lock. */
    Promise<CommandResult> changeAdminModeAsync(TlcpConnection lockdeviceConnection, CryptArtifacts cryptArtifacts, TkLockMode mode, AdminModeOperationType operation, CancellationToken cancellationToken);

    /** Deactivates the admin mode of the lock. */
    Promise<CommandResult> deactivateAdminModeAsync(TlcpConnection lockdeviceConnection, CancellationToken cancellationToken);

    /** Initiates a setlocktime command. */
    Promise<CommandResult> setLockTimeAsync(TlcpConnection lockdeviceConnection, long timeOffset, CancellationToken cancellationToken);


    /** Performs an online unbind. **/
    Promise<SyncLockCommandResult> unbindLockOnlineAsync(
            final TlcpConnection lockdeviceConnection,
            final Integer timeout,
            final Action1<Float, RuntimeException> progressCallback,
            final CancellationToken cancellationToken);

    /** Performs an OFFLINE unbind. **/
    Promise<CommandResult> unbindLockLocalAsync(TlcpConnection lockdeviceConnection, CancellationToken cancellationToken);


    /** Binds the lock, exchanging metadata and keys with the backend service. */
    Promise<SyncLockCommandResult> bindLockAsync(String ownerId, final TlcpConnection lockdeviceConnection, boolean isRebind,
                                                        final Integer timeout,
                                                        final Action1<Float, RuntimeException> progressCallback,
                                                        final CancellationToken cancellationToken);


    /** Binds the lock. Offline. */
    Promise<RebindCommand.ResponseData> bindLockLocalAsync(TlcpConnection lockdeviceConnection, CancellationToken cancellationToken);



    /**
     * Snapshot handed to firmware progress callbacks: overall progress, chunks completed so far,
     * and whether activation has begun.
     */
    interface FirmwareUpgradeProgress {
        Float getProgress();

        int getNofChunksCompleted();

        boolean hasActivationStarted();
    }


    /**
     * Sends the firmware package to the lock in batches of nofChunksToSendInBatch chunks,
     * reporting each step through progressCallback.
     */
    Promise<Void> upgradeFirmware(final TlcpConnection lockdeviceConnection,
                                         FirmwarePackage firmwarePackage,
                                         int nofChunksToSendInBatch,
                                         Action1<FirmwareUpgradeProgress, RuntimeException> progressCallback,
                                         final CancellationToken cancellationToken);


    /**
     * Takes the same arguments as upgradeFirmware and reports through the same
     * FirmwareUpgradeProgress callback type.
     */
    Promise<Void> uploadFirmware(final TlcpConnection lockdeviceConnection,
                                        FirmwarePackage firmwarePackage,
                                        int nofChunksToSendInBatch,
                                        Action1<FirmwareUpgradeProgress, RuntimeException> progressCallback,
                                        CancellationToken cancellationToken);


    /**
     * Queries which custom commands the lock offers, as needed before executing one.
     */
    Promise<GetCustomCommandsDescriptorCommand.ResponseData> getCustomCommandDescriptorsAsync(TlcpConnection lockdeviceConnection, final CancellationToken cancellationToken);
    /**
     * isOwnerCommand, group and command select the command and are passed with the raw
     * parameters. This variant resolves with the full CommandResult.
     */
    Promise<CommandResult> executeCustomCommandAsync(TlcpConnection lockdeviceConnection, boolean isOwnerCommand, int group, int command, final byte[] parameters, CancellationToken cancellationToken);
    /**
     * Same inputs as executeCustomCommandAsync, but resolves to Void, so callers get no
     * CommandResult to inspect.
     */
    Promise<Void> executeCustomCommandSimpleAsync(TlcpConnection lockdeviceConnection, boolean isOwnerCommand, int group, int command, final byte[] parameters, CancellationToken cancellationToken);



    /** Wait for the device to be removed from NFC field. */
    Promise<Void> waitForTagLost(final NdefConnection cn, final CancellationToken ct);

    /**
     * Overload of waitForTagLost for TLCP connections.
     */
    Promise<Void> waitForTagLost(final TlcpConnection cn, final CancellationToken cancellationToken);

}
