package net.dalsalix.mc.tlcp.model;

/**
 * Class representing an ExecuteCustomOwnerModeCommand command received
 * from an upper layer.
 */
public class ExecuteCustomOwnerModeCommandCommand extends AbstractExecuteCustomCommandCommand {

    public ExecuteCustomOwnerModeCommandCommand(byte[] callerData, int manufacturerId, int customCommandId, byte[] data) {
        // Runs in either lock mode.
        super(null, callerData, manufacturerId, customCommandId, data);
    }
}
