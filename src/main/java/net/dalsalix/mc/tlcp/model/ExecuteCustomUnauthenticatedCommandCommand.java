package net.dalsalix.mc.tlcp.model;

/**
 * Class representing an ExecuteCustomUnauthenticatedCommand command received
 * from an upper layer.
 */
public class ExecuteCustomUnauthenticatedCommandCommand extends AbstractExecuteCustomCommandCommand {

    public ExecuteCustomUnauthenticatedCommandCommand(byte[] callerData, int manufacturerId, int customCommandId, byte[] data) {
        // Runs in either lock mode.
        super(null, callerData, manufacturerId, customCommandId, data);
    }
}
