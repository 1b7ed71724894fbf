package net.dalsalix.mc.tlcp.model;

/**
 * Class representing a GetPublicState command received
 * from an upper layer.
 */
public class GetPublicStateCommand extends Command {

    public GetPublicStateCommand(byte[] callerData) {
        // Runs in either lock mode.
        super(null, callerData);
    }
}
