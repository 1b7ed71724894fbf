package net.dalsalix.mc.tlcp.model;

/**
 * Class representing a DeactivateAdminMode command received
 * from an upper layer.
 */
public class DeactivateAdminModeCommand extends Command {

    public DeactivateAdminModeCommand(byte[] callerData) {
        // Only a lock in admin mode can leave it.
        super(true, callerData);
    }
}
