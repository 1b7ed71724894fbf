package net.dalsalix.mc.tlcp.model;

/**
 * Class representing a GetTime command received
 * from an upper layer.
 */
public class GetTimeCommand extends Command {

    public GetTimeCommand(byte[] callerData) {
        // Runs in either lock mode.
        super(null, callerData);
    }
}
